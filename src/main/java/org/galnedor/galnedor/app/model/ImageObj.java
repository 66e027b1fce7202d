package org.galnedor.galnedor.app.model;

import java.io.File;

/** A picked image copied to a local file, ready to upload. */
public class ImageObj {
    private File file;
    /**
     * The MIME type travels with the file because the copied file's name has no extension.
     */
    private String mimeType;

    public ImageObj(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }
}
