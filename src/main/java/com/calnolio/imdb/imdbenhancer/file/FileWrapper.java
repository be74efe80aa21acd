/*
 * Abstract file node that lets disk files, jar entries and byte arrays be handled alike through
 * navigation, path and stream methods. It extends DefaultMutableTreeNode so instances can be
 * placed in a Swing tree.
 */
package com.calnolio.imdb.imdbenhancer.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Wrapper for File access.
 */
public abstract class FileWrapper extends DefaultMutableTreeNode {
    public abstract FileWrapper getParentFile();

    public abstract String getName();

    public abstract String getAbsolutePath();

    public abstract boolean isDirectory();

    public abstract List<FileWrapper> getChildren();

    public abstract InputStream createInputStream() throws IOException;

    public abstract OutputStream createOutputStream() throws IOException;
}
