/*
 * Callback for a download's two events: it has started, and it has finished.
 */
package com.cymelia.fantasyfont.fonts.c;

public interface DownloadListener {

    void onFinish();

    void onDownloadStart();
}
