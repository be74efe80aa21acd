/*
 * Exposes one entry of an open JarFile as a read-only leaf FileWrapper whose content is read
 * through the jar. The path joins the jar's name and the entry name with a slash. Many wrappers
 * can share one JarFile, and close() closes that whole jar, so streams can no longer be opened
 * through any wrapper on it.
 */
package com.calnolio.imdb.imdbenhancer.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * File wrapper for sub files in jars.
 */
public class JarFileWrapper extends FileWrapper {
    private final JarFile jarFile;
    private final JarEntry jarEntry;


    public JarFileWrapper(final JarFile jarFile, final JarEntry jarEntry) {
        this.jarFile = jarFile;
        this.jarEntry = jarEntry;
    }

    @Override
    public FileWrapper getParentFile() {
        throw new UnsupportedOperationException("snh - not implemented yet: getParentFile");
    }

    @Override
    public String getName() {
        return jarEntry.getName();
    }

    @Override
    public String getAbsolutePath() {
        // Example: a jar named /x/lib.jar and entry a/B.class give /x/lib.jar/a/B.class, a label
        // rather than a path that exists on disk.
        return jarFile.getName() + "/" + jarEntry.getName();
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
        // Each call opens a new stream on the shared jar; the caller must close it.
        return jarFile.getInputStream(jarEntry);
    }

    @Override
    public OutputStream createOutputStream() throws IOException {
        throw new UnsupportedOperationException("snh - not implemented yet: createOutputStream");
    }

    public void close() throws IOException {
        jarFile.close();
    }
}
