/*
 * Wraps a java.io.File so files and directories on disk can be walked, read and written through
 * the FileWrapper API. getParentFile and getChildren build new wrappers on demand, so a tree is
 * explored lazily from any starting node. Streams are buffered, and callers must close them.
 * Equality and hash code follow the wrapped File, so wrappers can serve as set or map keys.
 */
package com.calnolio.imdb.imdbenhancer.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File wrapper implementation based on java.io.File.
 */
public class JavaFileWrapper extends FileWrapper {
    private final File file;


    public JavaFileWrapper(final File file) {
        this.file = file;
    }

    @Override
    public FileWrapper getParentFile() {
        final File parentFile = file.getParentFile();
        // A root, or a relative path with a single segment, has no parent; null is passed on
        // rather than wrapped.
        return parentFile == null ? null : new JavaFileWrapper(parentFile);
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public List<FileWrapper> getChildren() {
        final File[] files = file.listFiles();
        // listFiles returns null for a non-directory or when listing fails with an I/O error, so
        // such nodes appear as leaves instead of causing an error.
        if (files == null) {
            return Collections.emptyList();
        }

        final List<FileWrapper> result = new ArrayList<FileWrapper>(files.length);

        for (final File child : files) {
            result.add(new JavaFileWrapper(child));
        }

        return result;
    }

    @Override
    public InputStream createInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public OutputStream createOutputStream() throws IOException {
        // FileOutputStream truncates an existing file when it is opened, so the old content is
        // gone even before any write.
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public String toString() {
        // Only the last path segment is returned, which is the text a Swing tree shows for the
        // node.
        return file.getName();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass instead of using instanceof keeps equals symmetric if subclasses
        // exist.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final JavaFileWrapper javaFileWrapper = (JavaFileWrapper) o;

        return file.equals(javaFileWrapper.file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
