package de.velmerix.pip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Iterates over the files of a ZIP archive; each file is extracted into a temp file when it is handed out.
 * 
 * The temp file is named after the entry (without its folders) followed by digits and "tmp",
 * e.g. "poi.csv4711tmp", and is deleted when the VM exits. Folder entries are skipped.
 * The archive is closed when the last file has been handed out (or has failed to extract).
 */
public class ZipFileIterator implements Iterator<File> {

	private static final int BUFFER_SIZE = 8192;

	private ZipFile mZipFile;
	private Enumeration<? extends ZipEntry> mEntries;
	private ZipEntry mNextEntry;

	/**
	 * @param aZip the ZIP archive
	 * @throws IOException if the file can not be read or is no ZIP archive
	 */
	public ZipFileIterator(File aZip) throws IOException {
		mZipFile = new ZipFile(aZip);
		mEntries = mZipFile.entries();
		findNextEntry();
	}

	/**
	 * Moves mNextEntry to the next file entry; closes the archive if there is none.
	 */
	private void findNextEntry() {
		mNextEntry = null;
		while (mEntries.hasMoreElements()) {
			ZipEntry entry = mEntries.nextElement();
			if (!entry.isDirectory()) {
				mNextEntry = entry;
				return;
			}
		}
		try {
			mZipFile.close();
		} catch (IOException e) {
			// nothing left to read
		}
	}

	@Override
	public boolean hasNext() {
		return mNextEntry != null;
	}

	/**
	 * Extracts the next file of the archive.
	 * 
	 * @return the temp file holding the extracted content
	 * @throws RuntimeException wrapping the IOException if the entry can not be extracted
	 */
	@Override
	public File next() {
		if (mNextEntry == null) {
			throw new NoSuchElementException();
		}
		ZipEntry entry = mNextEntry;
		File file_tmp = null;
		try {
			file_tmp = File.createTempFile(getBaseName(entry), "tmp");
			file_tmp.deleteOnExit();
			InputStream in = mZipFile.getInputStream(entry);
			try {
				OutputStream out = new FileOutputStream(file_tmp);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			if (file_tmp != null) {
				file_tmp.delete();
			}
			throw new RuntimeException("Can't extract " + entry.getName(), e);
		} finally {
			// a broken entry is skipped, so the caller may go on with the next one
			findNextEntry();
		}
		return file_tmp;
	}

	/**
	 * @return last path segment of the entry name, padded with "_" to the 3 chars createTempFile needs
	 */
	private static String getBaseName(ZipEntry aEntry) {
		String name = aEntry.getName();
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		while (name.length() < 3) {
			name = name + "_";
		}
		return name;
	}
}
