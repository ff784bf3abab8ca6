/*
 * Finds or creates a per-font download directory on external storage. getFontDirectory tries
 * getPublicDirectory, then ensureDirectory under StoragePaths.externalRoot, then under
 * /storage/emulated/0/, and stops at the first non-null path. Both helpers return an absolute path
 * or null.
 */
package com.cymelia.fantasyfont.fonts.storage;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * <p>
 * 用于扩充存储目录处理
 */
public class StorageUtil {

    private static final String TAG = "StorageUtil";

    public static String getFontDirectory(final String name) {
        // For name Serif the relative folder is Fantasyfont/download/fonts/Serif; null is returned
        // only when all three attempts fail.
        String folderName = "Fantasyfont/download/fonts/" + name;
        String directory = getPublicDirectory(folderName);
        if (directory == null) {
            directory = ensureDirectory(StoragePaths.externalRoot + folderName);
        }
        if (directory == null) {
            directory = ensureDirectory("/storage/emulated/0/" + folderName);
        }
        return directory;
    }

    /**
     * 获取对应类型的公有路径
     */
    private static String getPublicDirectory(String dirType) {
        // The platform resolves dirType as a folder under the external storage root.
        File file = Environment.getExternalStoragePublicDirectory(dirType);
        Log.v(TAG, "getDestinationInExternalPublicDir: dirType "
                + dirType + "file" + file);

        if (file == null) {
            Log.v(TAG, "Failed to get external storage public directory");
            return null;
        }
        // An existing directory is returned as is. A plain file in the way is deleted and a
        // directory is made in its place, and if mkdirs fails null is returned.
        if (file.exists()) {
            if (file.isDirectory()) {
                return file.getAbsolutePath();
            } else {
                Log.v(TAG, " already exists and is not a directory");
                file.delete();
                if (!file.mkdirs()) {
                    Log.v(TAG, " Unable to create directory:" + file.getAbsolutePath());
                    return null;
                }
            }
        } else {
            if (!file.mkdirs()) {
                Log.v(TAG, " Unable to create directory:" + file.getAbsolutePath());
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Applies the same existing, replace and create rules as getPublicDirectory to a full path.
     */
    private static String ensureDirectory(String path) {
        File file = new File(path);
        Log.v(TAG, "getDestinationInExternal: dirType "
                + path + "file" + file);

        if (file.exists()) {
            if (file.isDirectory()) {
                return file.getAbsolutePath();
            } else {
                Log.v(TAG, " already exists and is not a directory");
                file.delete();
                if (!file.mkdirs()) {
                    Log.v(TAG, " Unable to create directory:" + file.getAbsolutePath());
                    return null;
                }
            }
        } else {
            if (!file.mkdirs()) {
                Log.v(TAG, " Unable to create directory:" + file.getAbsolutePath());
                return null;
            }
        }
        return file.getAbsolutePath();
    }
}
