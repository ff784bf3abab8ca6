/*
 * Watches one file or directory with Android's FileObserver and hands each event to an optional
 * listener. If write permission to external storage is held at construction, a missing path is
 * created first.
 */
package com.cymelia.fantasyfont.fonts.observer;

import android.Manifest;
import android.os.FileObserver;

import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.util.AppLogger;
import com.cymelia.fantasyfont.fonts.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * 文件监视
 */
public class FileWatcher extends FileObserver {
    private FileEventListener listener;
    private String path = "";
    private boolean isFile = false;

    public FileWatcher(String path, int mask, boolean isFile) {
        super(path, mask);
        this.path = path;
        this.isFile = isFile;
        if (PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ensurePathExists();
        }
    }


    /**
     * 确保对应的目录存在
     */
    private void ensurePathExists() {
        File file = new File(path);
        if (!file.exists()) {
            try {
                if (isFile) {
                    // The path field is cut back to the parent, e.g. /sdcard/A/b.ttf to /sdcard/A,
                    // while file still holds the full path for createNewFile.
                    path = path.substring(0, path.lastIndexOf("/"));
                    if (!FileUtils.fileExists(path)) {
                        new File(path).mkdirs();
                    }

                    file.createNewFile();
                } else {
                    file.mkdirs();
                    // A directory gets an empty marker at path plus .observer: /sdcard/A yields
                    // the sibling /sdcard/A.observer, while /sdcard/A/ puts it inside.
                    if (!FileUtils.fileExists(path + ".observer")) {
                        new File(path + ".observer").createNewFile();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void setListener(FileEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // Events are always logged; before setListener is called they go nowhere else.
        AppLogger.logError("mFileObserver onEvent:" + event + " path: " + path);

        if (listener != null) {
            listener.onFileEvent(event, path);
        }
    }
}
