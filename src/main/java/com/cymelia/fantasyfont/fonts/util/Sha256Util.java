/*
 * Computes a file's SHA-256 as lowercase hex by reading it through a RandomAccessFile in
 * 16384-byte chunks and feeding each chunk to MessageDigest.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public class Sha256Util {
	public static String computeFileSha256(String fileName) {
		final String TAG = "SHA256Util";

		File file = new File(fileName);
		// Returns null for a path that is missing or is a directory.
		if (!(file.isFile() && file.exists())) {
			return null;
		}

		String checkCode = null;

		try (RandomAccessFile raf = new RandomAccessFile(fileName, "r")) {

			MessageDigest md = MessageDigest.getInstance("SHA-256");

			int GET_LENGTH = 16384;

			byte[] bSum = new byte[GET_LENGTH];

			long fileLength = raf.length();

			for (long offset = 0; offset < fileLength; offset += GET_LENGTH) {
				long iLength = fileLength - offset;

				if (iLength >= GET_LENGTH) {
					raf.read(bSum, 0, GET_LENGTH);
					md.update(bSum, 0, GET_LENGTH);
				} else {
					// The last chunk is shorter; e.g. a 20000-byte file is read as 16384 bytes and
					// then 3616 bytes.
					raf.read(bSum, 0, (int) iLength);
					md.update(bSum, 0, (int) iLength);
				}
			}

			raf.close();

			bSum = md.digest();

			StringBuilder sb = new StringBuilder();

			for (byte b : bSum) {
				String tmp = Integer.toHexString(b & 0xFF);

				// Pads single-digit bytes so each byte takes two characters; e.g. 0x0a gives "0a".
				if (tmp.length() == 1)
					sb.append("0");

				sb.append(tmp);
			}

			checkCode = sb.toString();

			Log.d(TAG, "checkFileSha256 path:" + fileName + " hash:" + checkCode);

		} catch (Exception e) {
			Log.e(TAG, "checkFileSha256 failed! path:" + fileName + " hash:" + checkCode, e);

			// If hashing fails before the hex string is built, this returns null.
			return checkCode;
		}

		return checkCode;
	}
}
