package de.velmerix.pip;

/**
 * Header row of the navigation drawer. It only shows its label and can not be selected.
 */
public class NavMenuSection implements NavDrawerItem {

	/** View type of a section row in the NavDrawerAdapter */
	public static final int SECTION_TYPE = 0;

	private int mId;
	private String mLabel;

	private NavMenuSection() {
	}

	/**
	 * Creates a section header.
	 *
	 * @param aId id of the section
	 * @param aLabel text of the header
	 * @return the new section
	 */
	public static NavMenuSection create(int aId, String aLabel) {
		NavMenuSection section = new NavMenuSection();
		section.mId = aId;
		section.mLabel = aLabel;
		return section;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public int getType() {
		return SECTION_TYPE;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean updateActionBarTitle() {
		return false;
	}
}
