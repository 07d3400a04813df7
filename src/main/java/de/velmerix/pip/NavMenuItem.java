package de.velmerix.pip;

import android.content.Context;

/**
 * Clickable row of the navigation drawer with an icon and a label.
 */
public class NavMenuItem implements NavDrawerItem {

	/** View type of a menu item row in the NavDrawerAdapter */
	public static final int ITEM_TYPE = 1;

	private int mId;
	private String mLabel;
	private int mIcon;
	private boolean mUpdateActionBarTitle;

	private NavMenuItem() {
	}

	/**
	 * Creates a menu item.
	 *
	 * @param aId id handed to the activity when the item is selected
	 * @param aLabel text of the item
	 * @param aIconName name of a drawable of the app (0 = no icon if there is none of that name)
	 * @param aUpdateActionBarTitle true if the action bar title shall show the label after a selection
	 * @param aContext context whose package holds the drawable
	 * @return the new menu item
	 */
	public static NavMenuItem create(int aId, String aLabel, String aIconName, boolean aUpdateActionBarTitle, Context aContext) {
		NavMenuItem item = new NavMenuItem();
		item.mId = aId;
		item.mLabel = aLabel;
		item.mIcon = aContext.getResources().getIdentifier(aIconName, "drawable", aContext.getPackageName());
		item.mUpdateActionBarTitle = aUpdateActionBarTitle;
		return item;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	/** @return resource id of the icon drawable, 0 if there is none */
	public int getIcon() {
		return mIcon;
	}

	@Override
	public int getType() {
		return ITEM_TYPE;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean updateActionBarTitle() {
		return mUpdateActionBarTitle;
	}
}
