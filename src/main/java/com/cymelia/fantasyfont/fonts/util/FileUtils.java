/*
 * True for any existing file or directory at the path, not only for regular files.
 */
package com.cymelia.fantasyfont.fonts.util;

import java.io.File;

public class FileUtils {
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
