/*
 * Singleton over java.nio file reads and writes in UTF-8. readCache reports failures by exception,
 * readFile turns them into null, and writeCache replaces the file's whole contents.
 */
package com.cymelia.fantasyfont.fonts.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the cached font list (jsonCache.txt) as UTF-8 text.
 */
public class FileCacheManager {
    private static FileCacheManager instance;

    public static synchronized FileCacheManager getInstance() {
        if (instance == null) {
            instance = new FileCacheManager();
        }
        return instance;
    }

    private FileCacheManager() {
    }

    /**
     * Returns the file's text, or null when there is no such file.
     */
    public String readCache(String path) throws IOException {
        File file = new File(path);
        // isFile also rejects a directory at path, giving null rather than an exception.
        if (!file.isFile()) {
            return null;
        }
        // Reads the whole file into memory at once.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Like readCache, but a file that can't be read also gives null.
     */
    public String readFile(String path) {
        try {
            return readCache(path);
        } catch (IOException e) {
            // The failure is printed and callers get the same null as for a missing file, so they
            // can't tell the two apart.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null json keeps the old cache, so a failed request doesn't wipe the last list.
     */
    public void writeCache(String json, String path) throws IOException {
        if (json == null) {
            return;
        }
        File file = new File(path);
        // Missing parent folders are created first so the write doesn't fail on a first run.
        file.getParentFile().mkdirs();
        // Files.write with no options creates or truncates, so the old text is fully replaced, not
        // appended to.
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
