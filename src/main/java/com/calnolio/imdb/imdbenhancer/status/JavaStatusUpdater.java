/*
 * StatusUpdater for console runs: it records counts through the base class, may print each
 * enhanced file's path, and turns every error into a RuntimeException. The super call runs first,
 * so the error is counted before the throw stops the caller's processing.
 */
package com.calnolio.imdb.imdbenhancer.status;

import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

/**
 * Status updater for standalone apps.
 */

public class JavaStatusUpdater extends StatusUpdater {
    private final boolean printEnhanced;


    public JavaStatusUpdater(final boolean printEnhanced) {
        this.printEnhanced = printEnhanced;
    }

    @Override
    public void addFile(final FileWrapper file, final boolean enhanced) {
        super.addFile(file, enhanced);

        // Files that were not enhanced are only counted.
        if (!enhanced) {
            return;
        }

        if (printEnhanced) {
            System.out.println("enhanced class " + file.getAbsolutePath());
        }
    }

    @Override
    public void addError(final FileWrapper file, final String type, final String message) {
        super.addError(file, type, message);

        throw new RuntimeException(type + ": " + message);
    }

    @Override
    public void addErrorMember(final FileWrapper file, final String type, final String member, final String message) {
        super.addErrorMember(file, type, member, message);

        // Example: type a.B, member f and message m give "Invalid class member a.B.f", with m on
        // the next line.
        throw new RuntimeException("Invalid class member " + type + "." + member + "\n" + message);
    }
}
