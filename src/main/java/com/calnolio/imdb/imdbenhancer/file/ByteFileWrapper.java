/*
 * Presents an in-memory byte array as a read-only leaf FileWrapper, so content that never touched
 * disk can go through the same code as real files. The given name also serves as the absolute
 * path, and each call to createInputStream opens a fresh stream over the same array.
 */
package com.calnolio.imdb.imdbenhancer.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * File wrapper backed by a byte array.
 */
public class ByteFileWrapper extends FileWrapper {
    /**
     * Kept by reference, not copied, so changes the caller makes to the array later show up in
     * streams opened afterwards.
     */
    private final byte[] data;
    private final String fileName;


    public ByteFileWrapper(final byte[] data, final String fileName) {
        this.data = data;
        this.fileName = fileName;
    }

    @Override
    public FileWrapper getParentFile() {
        throw new UnsupportedOperationException("snh - not implemented yet: getParentFile");
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String getAbsolutePath() {
        // No directory lies behind the bytes, so the bare name is the path; StatusUpdater keys
        // files by this value, so two wrappers with the same name count as one file.
        return fileName;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public List<FileWrapper> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public InputStream createInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }

    @Override
    public OutputStream createOutputStream() throws IOException {
        throw new UnsupportedOperationException("snh - no output stream to byte array");
    }
}
