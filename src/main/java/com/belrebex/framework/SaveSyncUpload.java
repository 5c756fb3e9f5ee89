/*
 * Subclasses supply only getFile; each openInputStream call opens a new stream on that file, and
 * the caller owns and closes it.
 */
package com.belrebex.framework;

import cloud.alvania.CloudStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The upload source syncEntry makes for a changed zip; DriveFile.upload reads it through
 * openInputStream, which gives null when the file can't be opened.
 */
public abstract class SaveSyncUpload implements CloudStorage.UploadSource {
    public abstract File getFile();

    public InputStream openInputStream() {
        try {
            return new FileInputStream(getFile());
        } catch (FileNotFoundException e) {
            // A missing or unreadable file is logged to standard error and reported as null
            // instead of being thrown.
            e.printStackTrace();
            return null;
        }
    }
}
