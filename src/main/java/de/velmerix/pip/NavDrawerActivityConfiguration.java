package de.velmerix.pip;

import android.widget.BaseAdapter;

/**
 * Holds what an activity with a navigation drawer needs to set itself up: layouts, ids, drawer rows and texts.
 */
public class NavDrawerActivityConfiguration {

	private int mMainLayout;
	private int mDrawerLayoutId;
	private int mLeftDrawerId;
	private NavDrawerItem[] mNavItems;
	private int mDrawerShadow;
	private int mDrawerOpenDesc;
	private int mDrawerCloseDesc;
	private BaseAdapter mBaseAdapter;
	private int[] mActionMenuItemsToHideWhenDrawerOpen;

	/** @return layout resource of the activity */
	public int getMainLayout() {
		return mMainLayout;
	}

	public void setMainLayout(int aMainLayout) {
		mMainLayout = aMainLayout;
	}

	/** @return id of the DrawerLayout in the main layout */
	public int getDrawerLayoutId() {
		return mDrawerLayoutId;
	}

	public void setDrawerLayoutId(int aDrawerLayoutId) {
		mDrawerLayoutId = aDrawerLayoutId;
	}

	/** @return id of the ListView of the drawer */
	public int getLeftDrawerId() {
		return mLeftDrawerId;
	}

	public void setLeftDrawerId(int aLeftDrawerId) {
		mLeftDrawerId = aLeftDrawerId;
	}

	/** @return the drawer rows in list order */
	public NavDrawerItem[] getNavItems() {
		return mNavItems;
	}

	public void setNavItems(NavDrawerItem[] aNavItems) {
		mNavItems = aNavItems;
	}

	/** @return drawable resource of the drawer shadow */
	public int getDrawerShadow() {
		return mDrawerShadow;
	}

	public void setDrawerShadow(int aDrawerShadow) {
		mDrawerShadow = aDrawerShadow;
	}

	/** @return string resource describing the open drawer (accessibility) */
	public int getDrawerOpenDesc() {
		return mDrawerOpenDesc;
	}

	public void setDrawerOpenDesc(int aDrawerOpenDesc) {
		mDrawerOpenDesc = aDrawerOpenDesc;
	}

	/** @return string resource describing the closed drawer (accessibility) */
	public int getDrawerCloseDesc() {
		return mDrawerCloseDesc;
	}

	public void setDrawerCloseDesc(int aDrawerCloseDesc) {
		mDrawerCloseDesc = aDrawerCloseDesc;
	}

	/** @return adapter of the drawer list */
	public BaseAdapter getBaseAdapter() {
		return mBaseAdapter;
	}

	public void setBaseAdapter(BaseAdapter aBaseAdapter) {
		mBaseAdapter = aBaseAdapter;
	}

	/** @return ids of the action bar items to hide while the drawer is open, null for none */
	public int[] getActionMenuItemsToHideWhenDrawerOpen() {
		return mActionMenuItemsToHideWhenDrawerOpen;
	}
}
