/*
 * Checks free space on external storage against a font size or a fixed threshold, through a lazily
 * created singleton.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageChecker {
	private static StorageChecker instance;

	public static StorageChecker getInstance() {
		if (instance == null) {
			synchronized (StorageChecker.class) {
				if (instance == null) {
					instance = new StorageChecker();
				}
			}
		}
		return instance;
	}

	private StorageChecker() {
	}

	/**
	 * 获取存储器空间
	 * 
	 * @return
	 */
	private long getAvailableStorageBytes() {
		File path = Environment.getExternalStorageDirectory();
		long size = 0;
		if (path.exists() && path.isDirectory()) {// 先判断目录是否存在，否则返回值为0
			StatFs statfs = new StatFs(path.getPath());

			long blocSize = statfs.getBlockSize(); // 获取block的SIZE
			long availaBlock = statfs.getAvailableBlocks(); // 可使用的Block的数量
			// The available block count times the block size gives free bytes; 0 is returned when
			// the storage directory is absent.
			size = availaBlock * blocSize;
		}
		return size;
	}

	/**
	 * checks the store avalibale size < font size ,
	 * 
	 * @param fontSize
	 * @return
	 */
	public boolean isStorageInsufficient(String fontSize) {
		if (fontSize == null) {
			return true;
		}
		// fontSize is a decimal string of bytes and is compared in KiB; e.g. "2048000" becomes
		// 2000, which fits when at least 2000 KiB is free. A null size counts as insufficient.
		long size = (long) (Float.parseFloat(fontSize) / 1024);

		if (size <= getAvailableStorageBytes() / 1024l) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLowStorage() {
		long size = getAvailableStorageBytes() / 1024l / 1024l;

		// Less than 10 MiB of free space counts as low.
		if (size < 10) {
			return true;
		} else {
			return false;
		}
	}
}
