/*
 * Builds the list of font files available for the device language on a background AsyncTask and
 * reports to registered listeners. startScan starts a new task only when none is marked as
 * running. The task chooses locale folders, reads system fonts, then reads either a cached JSON
 * font list or the sdcard download folders, collecting CloudFontFile entries in scannedFonts. On
 * completion, onPostExecute copies scannedFonts into fonts on the main thread and notifies each
 * listener; cancelScan stops the task, and listeners get onScanCancelled. The scan also sets a
 * default for an empty saved user font and replaces a saved hash with the matching font's path.
 */
package com.cymelia.fantasyfont.fonts.fontfiles;

import android.Manifest;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cymelia.fantasyfont.cloudfont.CloudFont;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.FontListApi;
import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.storage.StoragePaths;
import com.cymelia.fantasyfont.fonts.util.FileCacheManager;
import com.cymelia.fantasyfont.fonts.util.FontNameReader;
import com.cymelia.fantasyfont.fonts.util.Sha256Util;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

public class LocalFonts {
	public interface ScanListener {
		void onScanFinished();

		void onScanCancelled();
	}

	private static final String SystemFontsDir = "/system/fonts/free/";

	private static LocalFonts instance;
	private ScanTask scanTask;
	/**
	 * Set by startScan and cleared by cancelScan, onPostExecute and onCancelled; it stops a second
	 * startScan from starting another task.
	 */
	private boolean scanning = false;
	/**
	 * Language of the last scan; when the device language differs, cached results are cleared.
	 */
	private String language = null;

	private final ArrayList<ScanListener> listeners = new ArrayList<>();
	/**
	 * Published results, filled from scannedFonts in onPostExecute and read through getFonts.
	 */
	private final ArrayList<CloudFontFile> fonts = new ArrayList<>();
	/**
	 * Working list that the background scan appends to.
	 */
	private final ArrayList<CloudFontFile> scannedFonts = new ArrayList<>();

	private LocalFonts() {
	}

	public static LocalFonts getInstance() {
		if (instance == null) {
			instance = new LocalFonts();
		}
		return instance;
	}

	public void addListener(ScanListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when nothing has been found, so callers must check
	 * for null.
	 */
	public ArrayList<CloudFontFile> getFonts() {
		if (fonts.size() > 0) {
			return fonts;
		} else {
			return null;
		}
	}

	public void removeListener(ScanListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public void startScan() {
		String currentLanguage = Locale.getDefault().getLanguage();
		// On a language change, old results are dropped at once, even while a scan is running and
		// no new one starts.
		if (language == null || !language.equals(currentLanguage)) {
			fonts.clear();
		}
		if (!scanning) {
			scanning = true;
			scanTask = new ScanTask();
			// Each scan runs on a newly created cached thread pool.
			scanTask.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	public void cancelScan() {
		if (scanTask != null) {
			// cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
			// instead of onPostExecute.
			scanTask.cancel(true);
			scanning = false;
			scanTask = null;
		}
	}

	/**
	 * Recurses into subfolders and keeps files ending in ".ttf". Each becomes a CloudFontFile with
	 * the font's embedded name and version, its byte size as a string, the current language and
	 * its SHA-256 hash.
	 */
	private void scanDirectory(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						scanDirectory(file);
					} else {
						FontNameReader fontNameReader = new FontNameReader();
						try {

							// endsWith is case-sensitive, so a file named FONT.TTF is skipped.
							if (file.getName().endsWith(".ttf")) {
								fontNameReader.loadFromFile(file.getAbsolutePath());
								CloudFontFile cloudFontFile = new CloudFontFile();
								String fontName = fontNameReader.getFontName();
								if (fontName != null) {
									// 替换部分字体的显示名称
									if (fontName.equals("行云小萌妹")) {
										fontName = "萌妹体";
									}
									if (fontName.equals("行云仿宋")) {
										fontName = "仿宋体";
									}
								}
								cloudFontFile.setName(fontName);
								cloudFontFile.setFileName(file.getName());
								cloudFontFile.setVersion(fontNameReader.getVersion());
								cloudFontFile.setSize(String.valueOf(file.length()));
								cloudFontFile.setLocale(Locale.getDefault().getLanguage());
								cloudFontFile.setFile(file);
								try {
									// Only files whose hash is computed are added; an
									// ArrayIndexOutOfBoundsException skips just that file.
									cloudFontFile.setFontHash(Sha256Util.computeFileSha256(cloudFontFile.getFile().getAbsolutePath()));
									scannedFonts.add(cloudFontFile);
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							// 读取字体文件出错时清除所有已扫描的字体
							scannedFonts.clear();
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	class ScanTask extends AsyncTask<String, String, String> {
		/**
		 * Set at the start of doInBackground and read at its end.
		 */
		boolean needSaveFontToSP = false;

		@Override
		protected String doInBackground(String... params) {

			String fontPath = UserFontStore.getExistingInstance().getUserFontPath();
			// Taken before the scan changes anything: true when a value is saved, which may be a
			// font hash to turn into that font's path.
			needSaveFontToSP = fontPath != null && !fontPath.isEmpty();
			scannedFonts.clear();

			String scanLanguage = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();

			if (language == null || !language.equals(scanLanguage)) {
				fonts.clear();
			}
			language = scanLanguage;

			// 确定需要扫描的字体目录
			String[] fallbackLocales = CloudFont.getFallbackLocales(scanLanguage);

			String[] sdcardDirs, systemDirs;
			if (fallbackLocales != null) {
				// Each fallback locale yields one sdcard folder and one system folder at the same
				// index.
				sdcardDirs = new String[fallbackLocales.length];
				systemDirs = new String[fallbackLocales.length];
				for (int i = 0; i < fallbackLocales.length; i++) {
					String fallbackLocale = fallbackLocales[i];
					switch (fallbackLocale) {
						case "zh":
							// For zh, country CN uses the plain language folder; other countries
							// get language_country, so zh with TW gives fonts/zh_TW.
							if (Locale.CHINA.getCountry().equals(country)) {
								sdcardDirs[i] = StoragePaths.externalRoot + "Fantasyfont/download/fonts/" + scanLanguage;
								systemDirs[i] = SystemFontsDir + scanLanguage;
							} else {
								sdcardDirs[i] = StoragePaths.externalRoot + "Fantasyfont/download/fonts/" + scanLanguage + "_" + country;
								systemDirs[i] = SystemFontsDir + scanLanguage + "_" + country;
							}
							break;
						case "latin":
							sdcardDirs[i] = StoragePaths.externalRoot + "Fantasyfont/download/fonts/latin";
							systemDirs[i] = SystemFontsDir + "latin";
							break;
						case "latin1047":
							sdcardDirs[i] = StoragePaths.externalRoot + "Fantasyfont/download/fonts/latin1047";
							systemDirs[i] = SystemFontsDir + "latin1047";
							break;
						// Any other fallback uses the device language folder, not the fallback
						// name.
						default:
							sdcardDirs[i] = StoragePaths.externalRoot + "Fantasyfont/download/fonts/" + scanLanguage;
							systemDirs[i] = SystemFontsDir + scanLanguage;
							break;
					}
				}
			} else {
				// Without fallbacks, only my with country ZG gets a language_country folder; all
				// other languages use the language folder.
				if (scanLanguage.equals("my")) {
					if (country.equals("ZG")) {
						sdcardDirs = new String[]{StoragePaths.externalRoot + "Fantasyfont/download/fonts/" + scanLanguage + "_" + country};
						systemDirs = new String[]{SystemFontsDir + scanLanguage + "_" + country};
					} else {
						sdcardDirs = new String[]{StoragePaths.externalRoot + "Fantasyfont/download/fonts/" + scanLanguage};
						systemDirs = new String[]{SystemFontsDir + scanLanguage};
					}
				} else {
					sdcardDirs = new String[]{StoragePaths.externalRoot + "Fantasyfont/download/fonts/" + scanLanguage};
					systemDirs = new String[]{SystemFontsDir + scanLanguage};
				}
			}

			// System folders are scanned first, and their fonts stay in scannedFonts whichever
			// source follows.
			for (String systemDir : systemDirs) {
				File file = new File(systemDir);
				scanDirectory(file);
			}
			String json = null;
			// The cached JSON is read only with storage-read permission; without it, or when the
			// read gives null, the sdcard folders are walked instead.
			if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				String filePath = StorageUtil.getFontDirectory(new FontListApi().resolveLocale("current")) +
						File.separator + "jsonCache.txt";
				json = FileCacheManager.getInstance().readFile(filePath);
			}
			if (json != null) {
				try {
					FontListApi fontListApi = new FontListApi();
					// Only entries whose file exists are kept. If parsing throws, the sdcard scan
					// runs and entries added before the failure stay.
					ArrayList<CloudFontFile> localFonts = (ArrayList<CloudFontFile>) fontListApi.parseFontList(json);
					for (CloudFontFile localFont : localFonts) {
						if (localFont.exists()) {
							scannedFonts.add(localFont);
						}
					}
				} catch (Exception e) {
					scanSdcardFonts(sdcardDirs);
					e.printStackTrace();
				}
			} else {
				scanSdcardFonts(sdcardDirs);
			}
			// Read again after scanning; used both for the default and as the hash compared below.
			final String currentFont = UserFontStore.getExistingInstance().getUserFontPath();
			if (TextUtils.isEmpty(currentFont)) {
				// An empty setting gets the default Roboto file name; needSaveFontToSP is then
				// false, so the hash match below is skipped.
				UserFontStore.getExistingInstance().saveUserFontPath("Roboto-Regular.ttf");
			}
			// 本地字体的哈希与SP中保存的值一致时,改为保存该字体的本地路径
			if (needSaveFontToSP) {
				try {
					for (int i = 0; i < scannedFonts.size(); i++) {
						CloudFontFile cloudFontFile = scannedFonts.get(i);
						if (cloudFontFile == null) {
							continue;
						}
						if (!cloudFontFile.exists()) {
							continue;
						}
						// The hash is recomputed from the file and compared with the saved value;
						// a match saves that file's absolute path instead. Any exception skips the
						// remaining fonts.
						cloudFontFile.setFontHash(Sha256Util.computeFileSha256(cloudFontFile.getFile().getAbsolutePath()));
						if (cloudFontFile.getFontHash().equals(currentFont)) {
							UserFontStore.getExistingInstance().saveUserFontPath(cloudFontFile.getFile().getAbsolutePath());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		private void scanSdcardFonts(String[] sdcardDirs) {
			for (String sdcardDir : sdcardDirs) {
				File file = new File(sdcardDir);
				scanDirectory(file);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			scanning = false;
			fonts.clear();
			if (scannedFonts.size() > 0) {
				fonts.addAll(scannedFonts);
			}

			// broadcast scan finished
			for (int i = 0; i < listeners.size(); i++) {
				ScanListener listener = listeners.get(i);
				if (listener != null) {
					listener.onScanFinished();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			scanning = false;

			// broadcast scan cancelled
			for (int i = 0; i < listeners.size(); i++) {
				ScanListener listener = listeners.get(i);
				if (listener != null) {
					listener.onScanCancelled();
				}
			}
		}
	}
}
