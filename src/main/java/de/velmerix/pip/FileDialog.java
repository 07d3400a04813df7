package de.velmerix.pip;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Activity to pick an existing file.
 * 
 * Extras: START_PATH (folder shown first), FORMAT_FILTER (String[] of file endings without dot, matched ignoring case; all files if missing).
 * The extra SELECTION_MODE is accepted but not read: 1 (open an existing file) is the only mode, and the one this dialog offers.
 * Lists "../" (if the folder has a parent), the sub-folders (with "/") and the matching files, each sorted by name.
 * A picked file ends the activity with RESULT_OK and its absolute path in the extra RESULT_PATH; back ends it with RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {

	/** extra: folder shown first */
	public static final String START_PATH = "START_PATH";
	/** extra: String[] of file endings without dot */
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	/** result extra: absolute path of the picked file */
	public static final String RESULT_PATH = "RESULT_PATH";

	private static final String PARENT_LABEL = "../";

	private String[] mFormatFilter;
	/** files of the rows, in row order */
	private List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setResult(RESULT_CANCELED);

		mFormatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		showDir(new File(getIntent().getStringExtra(START_PATH)));
	}

	/**
	 * Lists the content of a folder; a folder that can't be listed shows empty.
	 * 
	 * @param aDir folder to show
	 */
	private void showDir(File aDir) {
		setTitle(aDir.getAbsolutePath());

		List<File> dirs = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] content = aDir.listFiles();
		if (content != null) {
			for (File file : content) {
				if (file.isDirectory()) {
					dirs.add(file);
				} else if (matchesFormatFilter(file.getName())) {
					files.add(file);
				}
			}
		}
		Comparator<File> by_name = new Comparator<File>() {
			@Override
			public int compare(File aFile1, File aFile2) {
				return aFile1.getName().compareToIgnoreCase(aFile2.getName());
			}
		};
		File[] sorted_dirs = dirs.toArray(new File[dirs.size()]);
		File[] sorted_files = files.toArray(new File[files.size()]);
		Arrays.sort(sorted_dirs, by_name);
		Arrays.sort(sorted_files, by_name);

		mFiles.clear();
		List<String> labels = new ArrayList<String>();
		File parent = aDir.getParentFile();
		if (parent != null) {
			mFiles.add(parent);
			labels.add(PARENT_LABEL);
		}
		for (File dir : sorted_dirs) {
			mFiles.add(dir);
			labels.add(dir.getName() + "/");
		}
		for (File file : sorted_files) {
			mFiles.add(file);
			labels.add(file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	/**
	 * @param aName file name
	 * @return true if aName ends with "." and one of the endings of FORMAT_FILTER (ignoring case), or if there is no filter
	 */
	private boolean matchesFormatFilter(String aName) {
		if (mFormatFilter == null) {
			return true;
		}
		String name = aName.toLowerCase(Locale.US);
		for (String format : mFormatFilter) {
			if (format != null && name.endsWith("." + format.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView aListView, View aView, int aPosition, long aId) {
		File file = mFiles.get(aPosition);
		if (file.isDirectory()) {
			showDir(file);
		} else {
			setResult(RESULT_OK, getIntent().putExtra(RESULT_PATH, file.getAbsolutePath()));
			finish();
		}
	}
}
