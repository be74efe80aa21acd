/*
 * Maps between the two package prefixes of binding classes: definitions live under
 * ln/base_collection and their persistent copies under ln/imdb_binding/collection.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

/**
 * The names of binding definitions (ln/base_collection) and of the persistent classes made from
 * them (ln/imdb_binding/collection).
 */
final class BindingNames {

    static final String DEFINITION_PACKAGE = "ln/base_collection/";

    static final String PERSISTENT_PACKAGE = "ln/imdb_binding/collection/";

    private BindingNames() {
    }

    /**
     * The name of the binding definition of a persistent binding class; any other name unchanged.
     */
    static String toBindingName(String internalName) {
        // For example, ln/imdb_binding/collection/Box becomes ln/base_collection/Box, while null
        // and names outside the persistent package pass through unchanged.
        if (internalName != null && internalName.startsWith(PERSISTENT_PACKAGE)) {
            return DEFINITION_PACKAGE + internalName.substring(PERSISTENT_PACKAGE.length());
        }
        return internalName;
    }
}
