package de.velmerix.pip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout with a handle (child 0) and a content view (child 1).
 * 
 * The content starts hidden. A click on the handle shows or hides it and tells the OnExpandListener.
 */
public class ExpandablePanel extends LinearLayout {

	/**
	 * Is told when the content of the panel is shown or hidden.
	 */
	public interface OnExpandListener {
		/** the content has been shown */
		public void onExpand(View handle, View content);
		/** the content has been hidden */
		public void onCollapse(View handle, View content);
	}

	private View mHandle;
	private View mContent;
	private boolean mExpanded = false;
	private OnExpandListener mListener;

	public ExpandablePanel(Context aContext) {
		super(aContext);
	}

	public ExpandablePanel(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public void setOnExpandListener(OnExpandListener aListener) {
		mListener = aListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = getChildAt(0);
		mContent = getChildAt(1);
		mContent.setVisibility(View.GONE);
		mHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				mExpanded = !mExpanded;
				mContent.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
				if (mListener != null) {
					if (mExpanded) {
						mListener.onExpand(mHandle, mContent);
					} else {
						mListener.onCollapse(mHandle, mContent);
					}
				}
			}
		});
	}
}
