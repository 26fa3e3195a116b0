package com.renrolio.birthdaystickers.utils;

import java.io.File;

public class FileUtils {

    /**
     * The bytes of a file, or of all files under a folder; 0 for a path that doesn't exist.
     */
    public static long getFileFolderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileFolderSize(child);
        }
        return size;
    }
}
