package de.velmerix.pip;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width.
 * 
 * The size the view was given (layout or constructor) is the largest size used, MIN_TEXT_SIZE_SP the smallest.
 * The text is refitted whenever the text or the width of the view changes.
 */
public class TextViewFitText extends TextView {

	/** smallest text size in sp */
	private static final float MIN_TEXT_SIZE_SP = 8f;
	/** step in px by which the size is lowered */
	private static final float STEP_PX = 1f;

	private float mMaxTextSize;
	private float mMinTextSize;

	public TextViewFitText(Context aContext) {
		super(aContext);
		init();
	}

	public TextViewFitText(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		init();
	}

	private void init() {
		mMaxTextSize = getTextSize();
		mMinTextSize = Math.min(mMaxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
	}

	/**
	 * Sets the largest text size that fits aText into aWidth.
	 * 
	 * @param aText text to fit
	 * @param aWidth width of the view in px
	 */
	private void refitText(CharSequence aText, int aWidth) {
		// the TextView constructor sets the text before init() has run
		if (mMaxTextSize <= 0 || aText == null) {
			return;
		}
		int available = aWidth - getPaddingLeft() - getPaddingRight();
		if (available <= 0) {
			return;
		}
		String text = aText.toString();
		Paint paint = new Paint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > mMinTextSize && paint.measureText(text) > available) {
			size = Math.max(mMinTextSize, size - STEP_PX);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onTextChanged(CharSequence aText, int aStart, int aLengthBefore, int aLengthAfter) {
		super.onTextChanged(aText, aStart, aLengthBefore, aLengthAfter);
		refitText(aText, getWidth());
	}

	@Override
	protected void onSizeChanged(int aWidth, int aHeight, int aOldWidth, int aOldHeight) {
		super.onSizeChanged(aWidth, aHeight, aOldWidth, aOldHeight);
		if (aWidth != aOldWidth) {
			refitText(getText(), aWidth);
		}
	}
}
