/*
 * A ClassRemapper whose Remapper sends every type reference through remapName. That covers
 * descriptors, signatures, owners and super types. Everything else in the class passes unchanged
 * to the next visitor.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Copies a binding definition under its persistent name and renames every reference to a binding
 * definition that has a persistent class. Interfaces, enums, ignored classes and all other names
 * keep their names.
 */
public class PersistentClassRemapper extends ClassRemapper {

    private final Map<String, BindingClassVisitor> bindingMap;

    PersistentClassRemapper(ClassVisitor cv, Map<String, BindingClassVisitor> bindingMap) {
        // The anonymous Remapper is built before this.bindingMap is assigned, so it uses the
        // constructor parameter and the static overload.
        super(Opcodes.ASM9, cv, new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String internalName) {
                return remapName(internalName, bindingMap);
            }
        });
        this.bindingMap = bindingMap;
    }

    /**
     * Class files that hold no class to copy.
     */
    static boolean isExcluded(String fileName) {
        // These files describe a package or a module rather than a class.
        return fileName.equals("package-info.class") || fileName.equals("module-info.class");
    }

    String remapName(String internalName) {
        return remapName(internalName, bindingMap);
    }

    /**
     * A binding definition has a persistent class unless it, or its outermost class, is ignored,
     * an interface or an enum.
     */
    private static String remapName(String internalName, Map<String, BindingClassVisitor> bindingMap) {
        // The outermost-class check keeps nested types of an interface, such as Shape$Helper in
        // the test, under their old names. Example: ln/base_collection/Box becomes
        // ln/imdb_binding/collection/Box.
        if (!bindingMap.containsKey(internalName)
                || BindingClassVisitor.isIgnoredByName(internalName, bindingMap)
                || BindingClassVisitor.isInterfaceOrEnum(internalName, bindingMap)
                || BindingClassVisitor.isInterfaceOrEnum(BindingClassVisitor.stripInnerSuffix(internalName), bindingMap)) {
            return internalName;
        }
        return BindingNames.PERSISTENT_PACKAGE + internalName.substring(BindingNames.DEFINITION_PACKAGE.length());
    }
}
