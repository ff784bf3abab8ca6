/*
 * Reports the end of one font list load, either as a count or as an exception.
 */
package com.cymelia.fantasyfont.cloudfont;

/**
 * Tells a screen how many fonts its adapter holds after a load, or why the load failed.
 */
public interface FontCountListener {
    void onFontsLoaded(int count);

    void onLoadError(Exception exception);
}
