package com.cymelia.fantasyfont.fonts.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * This class can read the names of a TrueType Font file. All the data is stored
 * in a hashmap with the nameid and the string representation of the data found
 * for that nameID.
 */
public class FontNameReader {
	public static int COPYRIGHT_ID = 0;
	public static int SUBFAMILY_ID = 2;
	public static int UNIQUE_ID = 3;
	public static int POSTSCRIPT_ID = 6; // (primary)
	public static int TRADEMARK_ID = 7;
	public static int MANUFACTURER_ID = 8;
	public static int DESIGNER_ID = 9;
	public static int DESCRIPTION_ID = 10;
	public static int VENDOR_URL_ID = 11;
	public static int DESIGNER_URL_ID = 12;
	public static int LICENSE_ID = 13;
	public static int LICENSE_URL_ID = 14;

	@SuppressLint("UseSparseArrays")
	private final Map<Integer, String> nameTable = new HashMap<Integer, String>();

	public FontNameReader() {
	}

	/**
	 * Prefers name ID 4, the full font name, over ID 1, the family name.
	 */
	public String getFontName() {

		if (nameTable.containsKey(4)) {
			return nameTable.get(4);
		} else if (nameTable.containsKey(1)) {

			return nameTable.get(1);
		}
		return null;
	}

	/**
	 * Returns name ID 5 only when ID 4 or ID 1 is present, and null otherwise, even if ID 5
	 * exists.
	 */
	public String getVersion() {

		if (nameTable.containsKey(4)) {
			return nameTable.get(5);
		} else if (nameTable.containsKey(1)) {

			return nameTable.get(5);
		}
		return null;
	}

	/**
	 * Reads the name table of the given font file.
	 * 
	 * @param fileName
	 *            File to read
	 */
	public void loadFromFile(String fileName) throws IOException {
		// Cleared first, so a failed read leaves an empty table instead of the previous font's
		// names.
		nameTable.clear();
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(fileName, "r");
			parseNameTable(file);
		} catch (IOException e) {
			// rethrown to the caller
			throw e;
		} finally {
			try {
				// If opening failed, file is null; the NullPointerException is swallowed here and
				// the original IOException still propagates.
				file.close();
			} catch (Exception io) {
			}
		}
	}

	/**
	 * @param file
	 */
	private void parseNameTable(final RandomAccessFile file) throws IOException {
		// The offset table starts with version 1.0 as two 16-bit values; fonts with any other
		// version leave the table empty.
		final short versionMajor = file.readShort();
		final short versionMinor = file.readShort();
		final short numTables = file.readShort();

		if (versionMajor != 1 || versionMinor != 0) {
			// Not one of the supported TTF versions
			return; // reader will return null
		}
		// Position after 12 bytes to read table directory
		file.seek(12);

		boolean foundName = false;
		byte[] workingTag = new byte[4];
		TableDirectoryEntry tableEntry = new TableDirectoryEntry();
		// Each directory entry is 16 bytes: tag, checksum, offset and length. The search stops at
		// the "name" table.
		for (int i = 0; i < numTables; i++) {
			file.read(workingTag);
			tableEntry.tag = new String(workingTag);
			tableEntry.checksum = file.readInt();
			tableEntry.offset = file.readInt();
			tableEntry.length = file.readInt();
			if ("name".equalsIgnoreCase(tableEntry.tag)) {
				foundName = true;
				break;
			}
			if (tableEntry.tag == null || tableEntry.tag.length() == 0)
				break;
		}

		if (!foundName)
			return;

		file.seek(tableEntry.offset);
		final NameTableHeader nameHeader = new NameTableHeader();

		// The name table header holds format, record count and the offset of the string storage,
		// each 16 bits.
		nameHeader.format = file.readShort();
		nameHeader.count = file.readShort();
		nameHeader.stringOffset = file.readShort();

		final NameRecord name = new NameRecord();
		for (int j = 0; j < nameHeader.count; j++) {

			// readShort is signed, so a length of 32768 or more reads as negative and that record
			// is skipped.
			name.platformId = file.readShort();
			name.encodingId = file.readShort();
			name.languageId = file.readShort();
			name.nameId = file.readShort();
			name.length = file.readShort();
			name.offset = file.readUnsignedShort();

			long current = file.getFilePointer(); // save current run position to
													// restore
			// offset
			if (name.length > 0) {
				byte[] names = new byte[name.length];
				// Strings sit at table start plus storage offset plus record offset; e.g. 400 + 54
				// + 10 gives byte 464.
				file.seek(tableEntry.offset + name.offset + nameHeader.stringOffset);
				file.read(names);

				// Every record is decoded as UTF-16, big-endian when no byte-order mark is
				// present, whatever its platform ID.
				String nameString = new String(names, Charset.forName("utf-16"));
				if (!TextUtils.isEmpty(nameString))
					nameString = nameString.replaceAll("Version", "").trim();
				// Later records with the same name ID overwrite earlier ones, so the last platform
				// or language read wins.
				nameTable.put(name.nameId, nameString);
			}
			file.seek(current); // restore position in file for next read
		}
	}

	/**
	 * A names table record data structure
	 */
	static class NameRecord {
		int platformId;
		int encodingId;
		int languageId;
		int nameId; /* index into nameTable to put names */
		int length;
		int offset; /* from start of storage area */
	}

	/**
	 * A names table record header
	 */
	static class NameTableHeader {
		int format;
		int count; /* # of NameRecords */
		int stringOffset; /* offset in table to start of string storage */
	}

	/**
	 * Table directory entry data structure
	 */
	static class TableDirectoryEntry {
		String tag; /* 4-byte identifier */
		int checksum; /* CheckSum for this table */
		int offset; /* Offset from beginning of file */
		int length; /* length of the table in bytes */
	}

	@Override
	public String toString() {
		return nameTable.toString();
	}
}
