/*
 * Runs the enhancement of one classes folder in three phases over the same files. First it makes
 * persistent copies of the binding definitions. Then it validates immutability, and finally it
 * enhances each class file and, where required, adds object graph support, writing the result back
 * over the file. Subclasses supply the per-file work through the abstract methods, while the
 * static helpers hold naming and access rules shared by the visitors. Libraries only feed the
 * class information that answers questions about types.
 */
package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.ASM.BindingClassVisitor;
import com.calnolio.imdb.imdbenhancer.ASM.OnTheFlyClassInformation;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;
import com.calnolio.imdb.imdbenhancer.file.JarFileWrapper;
import com.calnolio.imdb.imdbenhancer.file.JavaFileWrapper;
import com.calnolio.imdb.imdbenhancer.status.StatusUpdater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * Base of the enhancers: the settings, the rules that the visitors share, and the driver that
 * enhances the class files under one folder in place.
 */
public abstract class AbstractEnhancer {

    /**
     * Read once from system properties, e.g. -Dimdbenhancer.debug=true, and false when unset.
     */
    public static final boolean DEBUG = Boolean.getBoolean("imdbenhancer.debug");

    public static final boolean VERIFY = Boolean.getBoolean("imdbenhancer.verify");

    /**
     * The folder of the binding definitions, from which persistent copies are made.
     */
    private static final String BINDING_DEFINITIONS = "ln/base_collection";

    /**
     * A managed persistent member is neither static nor transient.
     */
    public static boolean isValidMember(int access) {
        // Example: ACC_PRIVATE | ACC_FINAL passes, while anything with ACC_STATIC or ACC_TRANSIENT
        // set fails.
        return (access & (Opcodes.ACC_STATIC | Opcodes.ACC_TRANSIENT)) == 0;
    }

    /**
     * The internal name (a/b/C) of the class in the file, read from the class file itself.
     */
    public static String convertToInternal(FileWrapper file) {
        // Takes the name from the class bytes rather than the path. An IOException is rethrown
        // unchecked so callers need not declare it.
        try (InputStream inputStream = file.createInputStream()) {
            return new ClassReader(inputStream).getClassName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Whether both names belong to the same top-level class, e.g. a/B and a/B$C.
     */
    public static boolean isSameClass(String className, String owner) {
        return BindingClassVisitor.stripInnerSuffix(className).equals(BindingClassVisitor.stripInnerSuffix(owner));
    }

    /**
     * The name of the generated constant that holds the index of a field.
     */
    public static String toConstantInt(String fieldName) {
        // Example: count gives _ln_index_count.
        return "_ln_index_" + fieldName;
    }

    public static int makeAccessPublic(int access) {
        // & binds tighter than |, so private and protected are cleared before public is set:
        // ACC_PRIVATE | ACC_FINAL becomes ACC_PUBLIC | ACC_FINAL.
        return access & ~Opcodes.ACC_PRIVATE & ~Opcodes.ACC_PROTECTED | Opcodes.ACC_PUBLIC;
    }

    protected abstract byte[] enhanceObjectGraph(ClassInformation classInformation, FileWrapper fileWrapper, boolean isInterface) throws IOException;

    protected abstract boolean enhanceFile(ClassInformation classInformation, FileWrapper wrapper, StatusUpdater statusUpdater, boolean looseTypeVariables) throws IOException;

    protected abstract void addOwnerInformationToClassFiles(StatusUpdater statusUpdater, List<FileWrapper> fileWrappers, Map<String, BindingClassVisitor> visitorMap) throws IOException;

    protected abstract FileWrapper createPersistentClass(Path persistentClassDir, FileWrapper fileWrapper, Map<String, BindingClassVisitor> bindingMap) throws IOException;

    protected abstract void validateImmutability(ClassInformation classInformation, FileWrapper fileWrapper, StatusUpdater statusUpdater) throws IOException;

    protected abstract void validateDeeplyImmutability(ClassInformation classInformation, FileWrapper fileWrapper, StatusUpdater statusUpdater) throws IOException;

    /**
     * Enhances the class files under the classes folder in place. The libraries, jars or folders,
     * are only read for information about the classes that the enhanced ones use.
     */
    public void enhance(Path classesDir, List<Path> libraries, StatusUpdater statusUpdater) throws IOException {
        // Jars stay open until the finally block, because their entry wrappers read through them
        // for the whole run.
        List<JarFile> jars = new ArrayList<>();
        try {
            List<FileWrapper> roots = new ArrayList<>();
            // The classes folder is the first root, followed by each library. Every jar entry,
            // class file or not, becomes a root of its own.
            roots.add(new JavaFileWrapper(classesDir.toFile()));
            for (Path library : libraries) {
                if (Files.isDirectory(library)) {
                    roots.add(new JavaFileWrapper(library.toFile()));
                } else {
                    JarFile jar = new JarFile(library.toFile());
                    jars.add(jar);
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        roots.add(new JarFileWrapper(jar, entry));
                    }
                }
            }
            // Built once and shared by every phase below.
            ClassInformation classInformation = new OnTheFlyClassInformation(new ClassFileByteLoader().addRoots(roots));

            // Binding classes
            List<FileWrapper> definitions = classFiles(classesDir.resolve(BINDING_DEFINITIONS));
            // Filled completely before any copy is made, because copying one definition remaps
            // references to others, e.g. Box's fields of type Box and Manual.
            Map<String, BindingClassVisitor> bindingMap = new HashMap<>();
            for (FileWrapper definition : definitions) {
                BindingClassVisitor bindingClassVisitor = BindingClassVisitor.check(definition);
                bindingMap.put(bindingClassVisitor.getClassName(), bindingClassVisitor);
            }
            List<FileWrapper> persistentClasses = new ArrayList<>();
            for (FileWrapper definition : definitions) {
                // A null result means no copy was made for that definition. Only the copies that
                // were made receive owner information.
                FileWrapper persistentClass = createPersistentClass(classesDir, definition, bindingMap);
                if (persistentClass != null) {
                    persistentClasses.add(persistentClass);
                }
            }
            addOwnerInformationToClassFiles(statusUpdater, persistentClasses, bindingMap);

            // Validation
            Map<FileWrapper, String> files = new LinkedHashMap<>();
            for (FileWrapper file : classFiles(classesDir)) {
                files.put(file, convertToInternal(file));
            }
            // Every file is validated before any file is enhanced.
            for (Map.Entry<FileWrapper, String> entry : files.entrySet()) {
                FileWrapper file = entry.getKey();
                String className = entry.getValue();
                if (classInformation.isImmutableClass(className)) {
                    validateImmutability(classInformation, file, statusUpdater);
                }
                if (classInformation.isDeeplyImmutableClass(className)) {
                    validateDeeplyImmutability(classInformation, file, statusUpdater);
                }
            }

            // Enhancement; a persistent class that was enhanced before stays as it is
            for (Map.Entry<FileWrapper, String> entry : files.entrySet()) {
                FileWrapper file = entry.getKey();
                String className = entry.getValue();
                boolean written = false;
                // A non-persistent class always goes through enhanceFile. A persistent class does
                // so only while classInformation still reports it as not enhanced, so a second run
                // skips it.
                if (!classInformation.isPersistentClass(className) || classInformation.wasNotEnhanced(className)) {
                    written = enhanceFile(classInformation, file, statusUpdater, false);
                    // Object graph support is added only to a file that enhanceFile rewrote, and
                    // only for a persistent or object graph class. The result overwrites the same
                    // file, and a null result leaves the file as enhanceFile wrote it.
                    if (written && (classInformation.isPersistentClass(className) || classInformation.isObjectGraphClass(className))) {
                        byte[] bytes = enhanceObjectGraph(classInformation, file, classInformation.isInterface(className));
                        if (bytes != null) {
                            try (OutputStream out = file.createOutputStream()) {
                                out.write(bytes);
                            }
                        }
                    }
                }
                // Every file is reported, with written false when it was skipped.
                statusUpdater.addFile(file, written);
            }
        } finally {
            for (JarFile jar : jars) {
                jar.close();
            }
        }
    }

    private static List<FileWrapper> classFiles(Path dir) throws IOException {
        // A missing folder yields an empty list rather than an error.
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Sorting by path processes the files in the same order on every run, and the try
            // block closes the walk stream.
            return paths.filter(p -> p.toString().endsWith(".class") && Files.isRegularFile(p))
                    .sorted()
                    .map(p -> new JavaFileWrapper(p.toFile()))
                    .collect(Collectors.toList());
        }
    }
}
