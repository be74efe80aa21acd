/*
 * Holds a new binding class file together with the internal name the class had before. Both values
 * are stored as given and never change after construction.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

public final class BindingFileContainer {

    private final FileWrapper newBindingFile;

    private final String oldInternalName;

    BindingFileContainer(FileWrapper newBindingFile, String oldInternalName) {
        this.newBindingFile = newBindingFile;
        this.oldInternalName = oldInternalName;
    }

    public FileWrapper getNewBindingFile() {
        return newBindingFile;
    }

    public String getOldInternalName() {
        return oldInternalName;
    }
}
