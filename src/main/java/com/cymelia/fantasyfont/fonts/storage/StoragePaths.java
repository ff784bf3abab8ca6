/*
 * Fixed external-storage paths, each ending in a separator and computed once at class load, e.g.
 * /storage/emulated/0/Fantasyfont/.
 */
package com.cymelia.fantasyfont.fonts.storage;

import android.os.Environment;

import java.io.File;

/**
 * <p>
 * 全局外部目录设置
 */
public class StoragePaths {
    public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static final String fantasyFontDir = externalRoot + "Fantasyfont/";
    public static final String cloudFontDir = externalRoot + "CloudFont/";
}
