package com.calnolio.imdb.imdbenhancer.status;

import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A base class for updating a user-facing status about enhancement status.
 */
public abstract class StatusUpdater {
    /**
     * Both sets stay null until the first addFile, which lets the getters report -1 before
     * processing starts.
     */
    private Set<String> enhancedFiles = null;
    private Set<String> allFiles = null;
    /**
     * Keyed by class name, so repeated errors for one class count once.
     */
    private final Set<String> errorClasses = new HashSet<String>();
    /**
     * Listeners are called in the order they were added.
     */
    private final List<CountListener> listeners = new LinkedList<CountListener>();

    public StatusUpdater() {
    }

    /**
     * A new file has been processed.
     *
     * @param file     the file
     * @param enhanced whether the file could be enhanced
     */
    public void addFile(final FileWrapper file, final boolean enhanced) {
        ensureSets();

        // Keyed by the whole path, so equal names from different directories count separately.
        allFiles.add(file.getAbsolutePath());

        if (enhanced) {
            enhancedFiles.add(file.getAbsolutePath());
        }

        notifyListeners();
    }

    /**
     * Return the number of enhanced files.
     *
     * @return a count, or -1 if processing has not begun yet
     */
    public int getEnhancedFileCount() {
        return enhancedFiles == null ? -1 : enhancedFiles.size();
    }

    /**
     * Return the total file count.
     *
     * @return a count, or -1 if processing has not begun yet
     */
    public int getAllFileCount() {
        return allFiles == null ? -1 : allFiles.size();
    }

    /**
     * Return the number of files that produced an error.
     *
     * @return a count, or -1 if processing has not begun yet
     */
    public int getErrorFileCount() {
        // Checks allFiles, not errorClasses, so errors recorded before any addFile still give -1.
        return allFiles == null ? -1 : errorClasses.size();
    }

    /**
     * Reset of all counts.
     */
    public void clear() {
        // Setting to null rather than emptying returns the getters to -1.
        enhancedFiles = null;
        allFiles = null;
        errorClasses.clear();

        notifyListeners();
    }

    /**
     * Add a listener calling back on count changes.
     *
     * @param listener the listener
     */
    public void addListener(final CountListener listener) {
        listeners.add(listener);
    }

    /**
     * Processing of a file caused an error.
     *
     * @param file        the file
     * @param errorClass  the failing class name
     * @param errorReason the error reason
     */
    public void addError(final FileWrapper file, final String errorClass, final String errorReason) {
        // No listeners are notified here; they see the new error count only on the next addFile or
        // clear.
        errorClasses.add(errorClass);
    }

    /**
     * Processing of a specific member caused an error.
     *
     * @param file        the file
     * @param errorClass  the failing class name
     * @param errorMember the failing member name
     * @param errorReason the error reason
     */
    public void addErrorMember(final FileWrapper file, final String errorClass, final String errorMember,
                               final String errorReason) {
        errorClasses.add(errorClass);
    }

    /**
     * Return whether a given class is known to have an error.
     *
     * @param errorClass the class name
     * @return true if it is.
     */
    public boolean isErrorClass(final String errorClass) {
        return errorClasses.contains(errorClass);
    }

    private void ensureSets() {
        if (enhancedFiles == null) {
            enhancedFiles = new HashSet<String>();
        }
        if (allFiles == null) {
            allFiles = new HashSet<String>();
        }
    }

    private void notifyListeners() {
        for (final CountListener listener : listeners) {
            listener.countChanged();
        }
    }

    /**
     * The listener to be used for counter changes.
     */
    public interface CountListener {
        /**
         * A count has changed.
         */
        void countChanged();
    }
}
