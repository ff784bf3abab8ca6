/*
 * Turns a FontInfo into a one-character status string: "5" when its file name contains the current
 * font name, whatever its state, otherwise a code from its state, with "0" for ERROR and any other
 * state.
 */
package com.cymelia.fantasyfont.fonts.task;

import com.cymelia.fantasyfont.fonts.e.FontInfo;
import com.cymelia.fantasyfont.fonts.util.FontUtils;

public class FontStatusMapper {

	// Maps a font's state to its status code.
	public static String statusCode(FontInfo fontInfo) {

		if (fontInfo.getFileName().contains(FontUtils.getCurrentFontName()))
			return "5";

		switch (fontInfo.getState()) {
		case STARTED:
			return "2";
		case STOPPED:
			return "3";
		case FINISHED:
			return "1";
		case ERROR:
			return "0";
		default:
			return "0";
		}
	}

}
