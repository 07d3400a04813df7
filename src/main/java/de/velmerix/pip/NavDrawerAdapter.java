package de.velmerix.pip;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velmerix.piPOIAlert.R;

/**
 * Adapter of the navigation drawer list.
 * 
 * Menu items show their icon and label, sections show only their label in bold capitals and can not be selected.
 * Both row types are inflated from the same layout, which must hold an ImageView navdrawer_icon and a TextView navdrawer_label.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

	private LayoutInflater mInflater;
	private int mLayoutResId;

	/**
	 * @param aContext context of the drawer
	 * @param aTextViewResourceId layout of one row
	 * @param aObjects rows in the order they are listed
	 */
	public NavDrawerAdapter(Context aContext, int aTextViewResourceId, NavDrawerItem[] aObjects) {
		super(aContext, aTextViewResourceId, aObjects);
		mInflater = LayoutInflater.from(aContext);
		mLayoutResId = aTextViewResourceId;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		NavDrawerItem item = getItem(aPosition);
		View row = aConvertView;
		// recycled rows have the same view type, so they are already set up as section or item
		if (row == null) {
			row = mInflater.inflate(mLayoutResId, aParent, false);
			if (item.getType() == NavMenuSection.SECTION_TYPE) {
				row.findViewById(R.id.navdrawer_icon).setVisibility(View.GONE);
				TextView label = (TextView) row.findViewById(R.id.navdrawer_label);
				label.setTypeface(label.getTypeface(), Typeface.BOLD);
				label.setAllCaps(true);
			}
		}
		((TextView) row.findViewById(R.id.navdrawer_label)).setText(item.getLabel());
		if (item instanceof NavMenuItem) {
			((ImageView) row.findViewById(R.id.navdrawer_icon)).setImageResource(((NavMenuItem) item).getIcon());
		}
		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int aPosition) {
		return getItem(aPosition).getType();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int aPosition) {
		return getItem(aPosition).isEnabled();
	}
}
