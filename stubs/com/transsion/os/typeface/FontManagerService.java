// Stand-in for the OS font service (component com.transsion.os.typeface/.FontManagerService), a
// device service that is not rebuilt: it keeps the typeface name and hash it is set to, and answers
// that hash as the system's. The start command and the tests register it for that component in
// Robolectric.
package com.transsion.os.typeface;

public class FontManagerService extends IFontManagerService.Stub {
    private String typefaceName;
    private String typefaceHash;

    @Override
    public synchronized int setDefaultTypeface(String typefaceName, String hash) {
        this.typefaceName = typefaceName;
        this.typefaceHash = hash;
        return 0;
    }

    @Override
    public synchronized String getCurrentDefaultTypefaceHashCode() {
        return typefaceHash;
    }

    public synchronized String getTypefaceName() {
        return typefaceName;
    }
}
