/*
 * Single-method listener through which a cloud font search hands back its result.
 */
package com.cymelia.fantasyfont.cloudfont;

import java.util.List;

/**
 * Answers CloudFontQuery.findFonts: the list, or null with the exception that stopped it.
 */
public interface FindCallback {
    void onFontsLoaded(List<CloudFontFile> fonts, Exception exception);
}
