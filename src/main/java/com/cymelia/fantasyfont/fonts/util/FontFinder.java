/*
 * Builds a list of the .ttf file names found under per-locale directories of the free system font
 * folder, then matches cloud font file names against that list by substring. loadFontFiles must
 * run first: hasFontFor and findFontFile return false or null while the shared list is empty, and
 * every call to loadFontFiles clears and refills it. The directories come from the default locale
 * through CloudFont's fallback families. The instance is created lazily on first access.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.util.Log;

import com.cymelia.fantasyfont.cloudfont.CloudFont;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FontFinder {

	/**
	 * Holds bare file names without their directories, so the same name found in two folders
	 * appears twice.
	 */
	private final List<String> fontFiles = new ArrayList<String>();
	private static FontFinder instance;

	public static FontFinder getInstance() {
		if (instance == null) {
			instance = new FontFinder();
		}
		return instance;
	}

	/**
	 * Builds the font directories to scan for the default locale.
	 */
	private String[] getFallbackLocales() {
		final String locale = Locale.getDefault().getLanguage();
		final String[] fallbackLocales = CloudFont.getFallbackLocales(locale);
		if (fallbackLocales == null) {
			// With no fallback families, only the directory named after the language code is
			// scanned, e.g. language "fr" gives "/system/fonts/free/fr".
			return new String[] { S_FONTS_DIR + "/" + locale };
		}
		final String[] directories = new String[fallbackLocales.length];
		for (int index = 0; index < fallbackLocales.length; index++) {
			final String localeFamily = fallbackLocales[index];
			switch (localeFamily) {
			case "latin": {
				directories[index] = S_FONTS_DIR + "/latin";
				break;
			}
			case "latin1047": {
				directories[index] = S_FONTS_DIR + "/latin1047";
				break;
			}
			// For a Chinese family, the mainland country uses the plain language folder and other
			// countries add the country code, e.g. language "zh" with country "TW" gives
			// "/system/fonts/free/zh_TW".
			case "zh": {
				final String country = Locale.getDefault().getCountry();
				if (Locale.CHINA.getCountry().equals(country)) {
					directories[index] = S_FONTS_DIR + "/" + locale;
				} else {
					directories[index] = S_FONTS_DIR + "/" + locale + "_"
							+ country;
				}
				break;
			}
			default:
				// Any other family name maps to the language code rather than to the family string
				// itself.
				directories[index] = S_FONTS_DIR + "/" + locale;
			}
		}
		return directories;
	}

	public List<String> loadFontFiles() {
		fontFiles.clear();
		final String[] localeDirectories = getFallbackLocales();
		for (String path : localeDirectories) {
			final File freeFonts = new File(path);
			scanDirectory(freeFonts);
		}
		// Returns the internal list itself, so its contents change on the next load.
		return fontFiles;
	}

	private void scanDirectory(File dir) {
		// Missing paths and plain files are skipped silently, and listFiles may return null on an
		// I/O error.
		if (!dir.isDirectory()) {
			return;
		}
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Recurses into subfolders, so fonts nested at any depth are collected.
				scanDirectory(file);
				continue;
			}
			if (file.getName().endsWith(".ttf")) {
				fontFiles.add(file.getName());
			}
		}
	}

	/**
	 * Root for every scanned directory and for each path built in findFontFile.
	 */
	private static final String S_FONTS_DIR = "/system/fonts/free";

	/**
	 * Checks whether a scanned font file matches the given font file name.
	 *
	 * @param fileName a cloud font file name
	 */
	public boolean hasFontFor(String fileName) {
		if (fontFiles == null || fontFiles.size() == 0) {
			return false;
		}
		// Once the list is non-empty, any Roboto-Regular name counts as present without a search.
		if (fileName.contains("Roboto-Regular")) {
			return true;
		}

		String searchString = null;
		if (fileName.contains("-"))
			searchString = fileName.split("-")[0];
		else if (fileName.contains(".")) {
			searchString = fileName.substring(0, fileName.indexOf("."));
		}
		if (searchString.contains("_")) {
			// Drops everything up to and including the first "_", so "ab_Cd" becomes "Cd".
			searchString = searchString.substring(
					searchString.indexOf("_") + 1, searchString.length());
		}
		// With at most two dash parts only the first key is tried; e.g. "ab_Cd-Bold.ttf" matches
		// any scanned name containing "Cd".
		if (!fileName.contains("-") || fileName.split("-").length <= 2) {
			for (String name : fontFiles) {
				if (name.contains(searchString)) {
					return true;
				}
			}
			return false;
		}

		// With three or more parts the third part, cut at its ".", is a second key; e.g.
		// "X-Y-Z.ttf" matches names containing "X" or "Z". A third part with no "." gives false.
		String thirdPart = fileName.split("-")[2];

		if (thirdPart.contains(".")) {
			String anotherSearchString = thirdPart.substring(0,
					thirdPart.indexOf("."));
			for (String name : fontFiles) {
				if (name.contains(searchString) || name.contains(anotherSearchString)) {
					return true;
				}
			}
		}
		return false;
	}

	public File findFontFile(CloudFontFile fontFile) {
		String fileName;

		if (fontFiles == null || fontFiles.size() == 0) {
			return null;
		} else {
			fileName = fontFile.getFileName();
			if (fileName == null) {
				Log.i("FontUtils", "fontFile.getFileName() ==null ");

				return null;
			}

			if (fileName.contains("Roboto-Regular")) {
				// Unlike hasFontFor, Roboto-Regular yields no file here.
				return null;
			}

			String searchString = null;
			if (fileName.contains("-"))
				searchString = fileName.split("-")[0];
			else if (fileName.contains(".")) {
				searchString = fileName.substring(0,
						fontFile.getFileName().indexOf("."));
			}
			File filePath = null;

			if (searchString.contains("_")) {
				searchString = searchString.substring(
						searchString.indexOf("_") + 1, searchString.length());
			}

			if (!fileName.contains("-") || fileName.split("-").length <= 2) {
				for (String name : fontFiles) {
					if (name.contains(searchString)) {
						// The loop keeps going, so the last matching name wins, and the path uses
						// the cloud font's locale, not the folder where the name was found.
						filePath = new File(S_FONTS_DIR + "/"
								+ fontFile.getLocale() + "/" + name);
					}
				}
			} else {
				String thirdPart = fileName.split("-")[2];
				if (thirdPart.contains(".")) {
					String anotherSearchString = thirdPart.substring(0,
							thirdPart.indexOf("."));
					for (String name : fontFiles) {
						if (name.contains(searchString)
								|| name.contains(anotherSearchString)) {
							filePath = new File(S_FONTS_DIR + "/"
									+ fontFile.getLocale() + "/" + name);
						}
					}
				}
			}

			return filePath;
		}
	}

	public String simplifyFontName(String fileName) {
		String simpleName = fileName;
		if (fileName == null || fileName.length() <= 0) {
			return null;
		}
		if (fileName.contains("Roboto-Regular")) {
			simpleName = "Roboto-Regular";
			return simpleName;
		} else {
			if (fileName.contains("-")) {
				// Keeps the part before the first "-" and then only its last "_" segment, e.g.
				// "ab_cd_Ef-Bold.ttf" gives "Ef"; a name without "-" is returned unchanged.
				simpleName = fileName.split("-")[0];
				if (simpleName.contains("_")) {
					String[] array = simpleName.split("_");
					int len = array.length;
					simpleName = array[len - 1];
				}
			}

			return simpleName;
		}
	}
}
