package de.velmerix.pip;

/**
 * One row of the navigation drawer: a clickable menu item or a section header.
 */
public interface NavDrawerItem {

	/** @return the id that is handed to the activity when the row is selected */
	public int getId();

	/** @return the text shown in the row */
	public String getLabel();

	/** @return the view type of the row for the adapter (NavMenuSection.SECTION_TYPE or NavMenuItem.ITEM_TYPE) */
	public int getType();

	/** @return true if the row can be selected */
	public boolean isEnabled();

	/** @return true if the action bar title shall show the label after a selection */
	public boolean updateActionBarTitle();
}
