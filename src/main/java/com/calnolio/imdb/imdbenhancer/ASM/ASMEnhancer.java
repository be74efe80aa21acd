/*
 * Rewrites compiled classes with the ASM library, either from bytes in memory (enhanceBytes, which
 * saves generated classes through a ByteLoader) or from class files on disk (enhanceFile, which
 * overwrites them in place). enhanceClass is the core pass: it validates the class, collects its
 * lambdas and field information, generates and registers an inner class per lambda, and then
 * rewrites field access. Persistent non-interface classes additionally get lambda and persistence
 * rewriting. applyEnhancements is a separate object-graph pass that enhanceBytes and
 * enhanceObjectGraph run on already enhanced bytes. Each new class is registered with the shared
 * ClassInformation before later passes run, so those passes can see it. The static helpers map
 * primitive types to wrappers, emit boxing code, and recognise persistent collection types by
 * internal name.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.AnnotationClassAdapter;
import com.calnolio.imdb.imdbenhancer.ByteLoader;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer._log.LoggerFactory;
import com.calnolio.imdb.imdbenhancer.file.ByteFileWrapper;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;
import com.calnolio.imdb.imdbenhancer.file.JavaFileWrapper;
import com.calnolio.imdb.imdbenhancer.status.JavaStatusUpdater;
import com.calnolio.imdb.imdbenhancer.status.StatusUpdater;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * ASM implementation of the AbstractEnhancer hooks; every overridden method reads its class from a
 * FileWrapper and writes any result back through a wrapper.
 */
public final class ASMEnhancer extends AbstractEnhancer {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * The command-line enhancer: enhances the class files under a folder in place, with the
     * libraries that they use.
     */
    public static void main(String[] args) throws IOException {
        // With no arguments there is no classes folder to work on, so the tool prints usage and
        // exits with status 2, kept apart from the failure status 1 below.
        if (args.length == 0) {
            System.err.println("usage: java -jar imdbenhancer.jar <classes folder> [<library jar or folder>...]");
            System.exit(2);
        }
        // Everything after the first argument is a library path; for example, "out lib.jar libs"
        // gives the list [lib.jar, libs].
        List<Path> libraries = Arrays.stream(args).skip(1).map(Paths::get).collect(Collectors.toList());
        try {
            // true is the same verbose flag that enhanceBytes passes from its own parameter.
            new ASMEnhancer().enhance(Paths.get(args[0]), libraries, new JavaStatusUpdater(true));
        } catch (RuntimeException e) {
            // JavaStatusUpdater throws at the first validation error
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /*
     * EmitHelper
     */
    static void emitCheckCast(MethodVisitor mv, Type type) {
        mv.visitTypeInsn(Opcodes.CHECKCAST, getComplexType(type).getInternalName());
    }

    static void emitBox(MethodVisitor mv, Type type) {
        String descriptor = type.getDescriptor();
        // A one-character descriptor marks a primitive; for any other type nothing is emitted and
        // the value is left on the stack as is.
        if (descriptor.length() == 1) {
            final String internalName = getComplexType(type).getInternalName();
            // For int this emits INVOKESTATIC java/lang/Integer.valueOf (I)Ljava/lang/Integer;,
            // built from the primitive descriptor and the wrapper's descriptor.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalName, "valueOf", "(" + descriptor + ")" + Type.getObjectType(internalName).getDescriptor(), false);
        }
    }

    static void emitUnbox(MethodVisitor mv, Type type) {
        String descriptor = type.getDescriptor();
        if (descriptor.length() == 1) {
            final String internalName = getComplexType(type).getInternalName();
            // getClassName of a primitive is its keyword, so int gives intValue with descriptor
            // ()I; the stack top must already be the wrapper type, which emitCheckCast can ensure
            // first.
            String unboxMethodName = type.getClassName() + "Value";
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, internalName, unboxMethodName, "()" + descriptor, false);
        }
    }

    public static Type getComplexType(Type t) {
        String descriptor = t.getDescriptor();
        // Descriptors longer than one character are objects such as Ljava/lang/String; or arrays
        // such as [I, which are already reference types.
        if (descriptor.length() > 1) return t;

        if (descriptor.equals(Type.BYTE_TYPE.getDescriptor())) {
            return Type.getType(Byte.class);
        }
        if (descriptor.equals(Type.CHAR_TYPE.getDescriptor())) {
            return Type.getType(Character.class);
        }
        if (descriptor.equals(Type.DOUBLE_TYPE.getDescriptor())) {
            return Type.getType(Double.class);
        }
        if (descriptor.equals(Type.FLOAT_TYPE.getDescriptor())) {
            return Type.getType(Float.class);
        }
        if (descriptor.equals(Type.INT_TYPE.getDescriptor())) {
            return Type.getType(Integer.class);
        }
        if (descriptor.equals(Type.LONG_TYPE.getDescriptor())) {
            return Type.getType(Long.class);
        }
        if (descriptor.equals(Type.SHORT_TYPE.getDescriptor())) {
            return Type.getType(Short.class);
        }
        if (descriptor.equals(Type.BOOLEAN_TYPE.getDescriptor())) {
            return Type.getType(Boolean.class);
        }
        if (descriptor.equals(Type.VOID_TYPE.getDescriptor())) {
            return Type.getType(Void.class);
        }
        // Reached only by a one-character descriptor outside the nine listed, void included.
        throw new RuntimeException("snh: unknown type descriptor:" + descriptor);
    }

    /**
     * Matches the eight primitive wrappers by class name; Void is not counted here, although
     * getComplexType maps V to it.
     */
    static boolean isBoxedType(Type t) {
        if (t.getClassName().equals(Byte.class.getName())) {
            return true;
        }
        if (t.getClassName().equals(Character.class.getName())) {
            return true;
        }
        if (t.getClassName().equals(Double.class.getName())) {
            return true;
        }

        if (t.getClassName().equals(Float.class.getName())) {
            return true;
        }

        if (t.getClassName().equals(Integer.class.getName())) {
            return true;
        }

        if (t.getClassName().equals(Long.class.getName())) {
            return true;
        }

        if (t.getClassName().equals(Short.class.getName())) {
            return true;
        }

        if (t.getClassName().equals(Boolean.class.getName())) {
            return true;
        }

        return false;
    }

    static boolean isPrimitive(Type t) {
        String descriptor = t.getDescriptor();
        // Shorter than two characters covers the eight primitives and also void (V).
        return descriptor.length() < 2;
    }

    static boolean isBaseInterface(ClassInformation classInformation, String referenceClassName) {
        if (!classInformation.isInterface(referenceClassName)) {
            return false;
        }
        // Both the interface check and one of the two internal-name prefixes must hold; the prefix
        // test also accepts any longer name that starts with it.
        if (referenceClassName.startsWith("ln/base_binding")) {
            return true;
        }
        if (referenceClassName.startsWith("ln/base_collection")) {
            return true;
        }
        return false;
    }

    static boolean isArray(Type t) {
        String descriptor = t.getDescriptor();
        return (descriptor.startsWith("["));
    }

    static boolean isPersistentList(Type t) {
        // Primitives are rejected before their internal name is taken.
        if (isPrimitive(t)) {
            return false;
        }
        String name = t.getInternalName();
        // Anything from the first "<" on is cut off, so a name carrying type arguments is compared
        // by its base name; only the two exact names match, not other subclasses.
        int indexOf = name.indexOf("<");
        if (indexOf >= 0) {
            name = name.substring(0, indexOf);
        }
        if (name.equals("ln/imdb/persistent/collections/PersistentList")) {
            return true;
        }
        if (name.equals("ln/imdb/persistent/collections/PersistentArrayList")) {
            return true;
        }
        return false;
    }

    static boolean isPersistentIndex(Type t) {
        if (isPrimitive(t)) {
            return false;
        }
        String name = t.getInternalName();
        // Same trimming as isPersistentList, then an exact match against the two index names.
        int indexOf = name.indexOf("<");
        if (indexOf >= 0) {
            name = name.substring(0, indexOf);
        }
        if (name.equals("ln/imdb/persistent/indices/AbstractIndex")) {
            return true;
        }
        if (name.equals("ln/imdb/persistent/indices/Index")) {
            return true;
        }
        return false;
    }

    static boolean isPersistentSet(Type t) {
        if (isPrimitive(t)) {
            return false;
        }
        String name = t.getInternalName();
        // Same trimming, then an exact match against the two set names.
        int indexOf = name.indexOf("<");
        if (indexOf >= 0) {
            name = name.substring(0, indexOf);
        }
        if (name.equals("ln/imdb/persistent/collections/PersistentSet")) {
            return true;
        }
        if (name.equals("ln/imdb/persistent/collections/PersistentHashSet")) {
            return true;
        }
        return false;
    }

    static boolean isPersistentMap(Type t) {
        if (isPrimitive(t)) {
            return false;
        }
        String name = t.getInternalName();
        // Same trimming, then an exact match against the two map names.
        int indexOf = name.indexOf("<");
        if (indexOf >= 0) {
            name = name.substring(0, indexOf);
        }
        if (name.equals("ln/imdb/persistent/maps/PersistentMap")) {
            return true;
        }
        if (name.equals("ln/imdb/persistent/maps/PersistentHashMap")) {
            return true;
        }
        return false;
    }

    static boolean isPersistentCollection(Type t) {
        // True when any one of the four kinds matches; the order of the tests does not change the
        // result.
        if (isPersistentSet(t)) {
            return true;
        }
        if (isPersistentMap(t)) {
            return true;
        }
        if (isPersistentList(t)) {
            return true;
        }
        if (isPersistentIndex(t)) {
            return true;
        }
        return false;
    }

    static boolean isAbstract(int access) {
        // Bit test on the access flags; e.g. 0x0411 & ACC_ABSTRACT (0x0400) is non-zero, so it is
        // abstract.
        return (access & Opcodes.ACC_ABSTRACT) > 0;
    }

    static boolean isFinal(int access) {
        return (access & Opcodes.ACC_FINAL) > 0;
    }

    static boolean isTransient(int access) {
        // ACC_TRANSIENT shares its bit with ACC_VARARGS, so this is meaningful only on field
        // access flags.
        return (access & Opcodes.ACC_TRANSIENT) > 0;
    }

    /*
     * Instance methods
     */
    public byte[] enhanceBytes(byte[] bytes, final ByteLoader byteLoader, boolean verbose) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

            // Set a File wrapper
            ByteFileWrapper fileWrapper = new ByteFileWrapper(bytes, "unused");

            // The adapter supplies the class name and interface flag that the checks below use.
            AnnotationClassAdapter adapter = AnnotationClassAdapter.check(fileWrapper);
            // Class questions are answered from the ByteLoader and this adapter rather than from
            // files on disk.
            ClassInformation classInformation = new OnTheFlyClassInformation(byteLoader, adapter);

            String className = adapter.getClassName();
            if (classInformation.isPersistentClass(className)) {
                // A persistent class that is already enhanced is returned byte for byte, so
                // loading it again does no second enhancement.
                if (!classInformation.wasNotEnhanced(className))
                    return bytes;
            }

            // Generated lambda classes have no file beside them, so each is saved through the
            // loader as outer name + "$" + inner name and wrapped in memory.
            NewClassFileFactory newClassFileFactory = (innerClass, classBytes) -> {
                String newClassName = className + "$" + innerClass.getNewInnerClassName();
                byteLoader.saveBytes(newClassName, classBytes);
                return new ByteFileWrapper(classBytes, newClassName);
            };
            byte[] enhancedBytes = enhanceClass(inputStream, classInformation, fileWrapper, new JavaStatusUpdater(verbose), newClassFileFactory, false);
            // null means the validator marked the class as an error, so the unmodified bytes are
            // used.
            if (enhancedBytes == null) {
                return bytes;
            }

            // Only persistent or object-graph classes need the second pass; others keep the
            // first-pass result.
            if (!classInformation.isPersistentClass(className) && !classInformation.isObjectGraphClass(className)) {
                return enhancedBytes;
            }

            ClassReader classReader = new ClassReader(enhancedBytes);
            ClassWriter classWriter = new LocalClassWriter(classReader, classInformation);

            // Interfaces pass true, which bypasses constructor insertion in applyEnhancements.
            applyEnhancements(classReader, classWriter, adapter.isInterface());

            // Returned even when no visitor reported a change, unlike enhanceObjectGraph, which
            // returns null then.
            return classWriter.toByteArray();
        } catch (IOException e) {
            // Reading from a byte array never throws IOException, so the checked exception is only
            // rewrapped.
            throw new IllegalStateException("no IOExceptions with ByteArrayStreams", e);
        }
    }

    @Override
    protected byte[] enhanceObjectGraph(ClassInformation classInformation, FileWrapper fileWrapper, boolean isInterface) throws IOException {
        try (InputStream inputStream = fileWrapper.createInputStream()) {
            ClassReader classReader = new ClassReader(inputStream);
            LocalClassWriter classWriter = new LocalClassWriter(classReader, classInformation);

            // The changed flag lets callers skip writing when nothing was altered.
            final boolean changed = applyEnhancements(classReader, classWriter, isInterface);
            return changed ? classWriter.toByteArray() : null;
        }
    }

    @Override
    protected boolean enhanceFile(ClassInformation classInformation, FileWrapper wrapper, StatusUpdater statusUpdater, boolean looseTypeVariables) throws IOException {
        NewClassFileFactory createNewClass = (innerClass, bytes) -> {
            // The generated class is written beside the outer one: /out/a/Foo.class with inner
            // name Lambda1 becomes /out/a/Foo$Lambda1.class.
            String path = wrapper.getAbsolutePath().replace(".class", "$" + innerClass.getNewInnerClassName() + ".class");
            File innerFile = new File(path);
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(innerFile))) {
                os.write(bytes);
            }
            return new JavaFileWrapper(innerFile);
        };
        // Enhance
        byte[] enhancedBytes;
        // The input stream is closed when this block ends, before the same wrapper is opened for
        // writing below.
        try (InputStream stream = wrapper.createInputStream()) {
            enhancedBytes = enhanceClass(stream, classInformation, wrapper, statusUpdater, createNewClass, looseTypeVariables);
            if (enhancedBytes == null) {
                // A class with validation errors is left untouched on disk and reported as not
                // enhanced.
                return false;
            }
        }

        // Verify
        if (VERIFY) {
            // Runs ASM's verifier on the rewritten bytes before they replace the file.
            verifyBytes(enhancedBytes);
        }

        // Write
        try (OutputStream out = wrapper.createOutputStream()) {
            // Overwrites the original class file with the enhanced bytes.
            out.write(enhancedBytes);
        }
        return true;
    }

    @Override
    protected void addOwnerInformationToClassFiles(StatusUpdater statusUpdater, List<FileWrapper> fileWrappers, Map<String, BindingClassVisitor> visitorMap) throws IOException {
        for (FileWrapper file : fileWrappers) {
            final String internalName = AbstractEnhancer.convertToInternal(file);
            // Only classes that the binding visitors mark as make-persistent are rewritten; all
            // others are left as they are.
            if (!BindingClassVisitor.isMakePersistentByName(internalName, visitorMap)) {
                continue;
            }

            // The frames are kept as they are read: the added accessors have no branches.
            ClassWriter writer = new ClassWriter(0);
            AddOwnerInformationClassVisitor adapter = new AddOwnerInformationClassVisitor(writer);
            try (InputStream inputStream = file.createInputStream()) {
                ClassReader reader = new ClassReader(inputStream);
                // Flag 0 keeps frames and debug information, matching the ClassWriter(0) above.
                reader.accept(adapter, 0);
            }
            // Written back to the same file after its input stream has been closed.
            try (OutputStream os = file.createOutputStream()) {
                os.write(writer.toByteArray());
            }
        }
    }

    @Override
    protected FileWrapper createPersistentClass(Path persistentClassDir, FileWrapper fileWrapper, Map<String, BindingClassVisitor> bindingMap) throws IOException {
        // Null means no persistent copy is made: excluded names, files under a deprecated folder,
        // manually created, ignored, and interface or enum classes are all skipped.
        if (PersistentClassRemapper.isExcluded(fileWrapper.getName())) {
            return null;
        }
        if (isDeprecated(fileWrapper)) {
            return null;
        }

        if (BindingClassVisitor.isCreatedManuallyForFile(fileWrapper, bindingMap)) {
            return null;
        }
        if (BindingClassVisitor.isIgnoredForFile(fileWrapper, bindingMap)) {
            return null;
        }

        if (BindingClassVisitor.isInterfaceOrEnumForFile(fileWrapper, bindingMap) ||
                BindingClassVisitor.isBindingInterfaceOrEnumForFile(fileWrapper, bindingMap)) {
            return null;
        }

        // The frames are kept as they are read, with the renamed types in them.
        ClassWriter classWriter = new ClassWriter(0);
        // The remapper renames types as it copies, and its naming then decides the output path.
        PersistentClassRemapper adapter = new PersistentClassRemapper(classWriter, bindingMap);
        try (InputStream inputStream = fileWrapper.createInputStream()) {
            ClassReader reader = new ClassReader(inputStream);
            reader.accept(adapter, 0);
        }
        // Now get naming
        File newFile = resolveOutputFile(persistentClassDir, fileWrapper, adapter);
        // Write
        FileWrapper newWrapper = new JavaFileWrapper(newFile);
        // The copy goes to a new file under persistentClassDir; the source class is not changed.
        try (OutputStream out = newWrapper.createOutputStream()) {
            out.write(classWriter.toByteArray());
        }
        return newWrapper;
    }

    @Override
    protected void validateImmutability(ClassInformation classInformation, FileWrapper fileWrapper, StatusUpdater statusUpdater) throws IOException {
        try (InputStream inputStream = fileWrapper.createInputStream()) {
            ClassReader reader = new ClassReader(inputStream);
            // The validator only inspects the class and reports through statusUpdater, so frames
            // are skipped and nothing is written.
            reader.accept(new ASMImmutableClassValidator(fileWrapper, statusUpdater), ClassReader.SKIP_FRAMES);
        }
    }

    @Override
    protected void validateDeeplyImmutability(ClassInformation classInformation, FileWrapper fileWrapper, StatusUpdater statusUpdater) throws IOException {
        try (InputStream inputStream = fileWrapper.createInputStream()) {
            ClassReader reader = new ClassReader(inputStream);
            // Unlike the shallow check, this validator also gets classInformation.
            reader.accept(new ASMDeeplyImmutableClassValidator(fileWrapper, statusUpdater, classInformation), ClassReader.SKIP_FRAMES);
        }
    }

    /*
     * Helper methods
     */
    private File resolveOutputFile(final Path persistentClassDir, final FileWrapper fileWrapper, final PersistentClassRemapper adapter) throws IOException {
        // The remapped internal name uses '/' separators, so a/b/Foo renamed to a/b/PFoo resolves
        // to persistentClassDir/a/b/PFoo.class.
        String newInternal = adapter.remapName(AbstractEnhancer.convertToInternal(fileWrapper));
        Path newClassPath = persistentClassDir.resolve(newInternal + ".class");
        // The package folders are created as needed; existing folders are fine.
        Files.createDirectories(newClassPath.getParent());
        return newClassPath.toFile();
    }

    private boolean isDeprecated(FileWrapper wrapper) {
        FileWrapper current = wrapper;
        // Walks from the file up through its parents and stops at the first one with no parent;
        // any ancestor named exactly deprecated excludes the file.
        while (current != null) {
            if (current.getName().equals("deprecated")) {
                return true;
            }
            current = current.getParentFile();
        }
        return false;
    }

    private boolean applyEnhancements(final ClassReader reader, final ClassWriter writer, final boolean skipVisitMethod) {
        ClassVisitor visitor;
        // For interfaces the object-graph visitors feed the writer directly, with no constructor
        // insertion.
        if (skipVisitMethod) {
            visitor = writer;
        } else {
            if (DEBUG) {
                // In DEBUG the events reaching the writer are checked first, including data flow
                // (the true argument).
                CheckClassAdapter check = new CheckClassAdapter(writer, true);
                visitor = new ConstructorInsertingVisitor(check);
            } else {
                visitor = new ConstructorInsertingVisitor(writer);
            }
        }

        DefaultObjectGraphMemberVisitor defaultObjectGraphMemberVisitor = new DefaultObjectGraphMemberVisitor(visitor);
        ObjectGraphRemoveFieldFinalModifier fieldFinalModifier = new ObjectGraphRemoveFieldFinalModifier(defaultObjectGraphMemberVisitor);
        // Events flow from publicVisitor to fieldFinalModifier, then to
        // defaultObjectGraphMemberVisitor, then to the constructor visitor if present, and then to
        // the writer.
        ObjectGraphMakeClassPublic publicVisitor = new ObjectGraphMakeClassPublic(fieldFinalModifier);

        reader.accept(publicVisitor, ClassReader.SKIP_FRAMES);

        // Constructor changes only count when that visitor was actually in the chain.
        final boolean changedInit = visitor instanceof ConstructorInsertingVisitor && ((ConstructorInsertingVisitor) visitor).isChanged();

        // All flags are read after accept has finished, and any single change makes the result
        // true.
        return defaultObjectGraphMemberVisitor.isChanged() || changedInit || publicVisitor.isChanged() || fieldFinalModifier.isChanged();
    }

    private byte[] enhanceClass(InputStream inputStream, ClassInformation classInformation, FileWrapper fileWrapper, StatusUpdater statusUpdater, NewClassFileFactory newClassFileFactory, boolean looseTypeVariables) throws IOException {
        // Scan
        ClassReader classReader = new ClassReader(inputStream);
        // Validation runs first, without debug information; the rewrite happens only if it records
        // no error for this class.
        ASMClassValidator classValidator = new ASMClassValidator(fileWrapper, classInformation, statusUpdater, looseTypeVariables);
        classReader.accept(classValidator, ClassReader.SKIP_DEBUG);
        if (statusUpdater.isErrorClass(classValidator.getClassName())) {
            return null;
        }

        final String currentClassName = classValidator.getClassName();
        ClassWriter classWriter = new LocalClassWriter(classReader, classInformation);
        final LambdaCollector lambdaCollector = new LambdaCollector(classInformation);
        // Lambdas are collected in a separate pass because both inner-class generation and
        // LambdaClassRewriter need the complete map.
        classReader.accept(lambdaCollector, ClassReader.SKIP_FRAMES);

        // Collect field information
        final ASMFieldInformationVisitor fieldInfos = ASMFieldInformationVisitor.scan(classReader, classInformation);

        // Lambda classes are generated for every persistent class, interfaces included, and before
        // the outer class is rewritten.
        if (classInformation.isPersistentClass(currentClassName)) {
            /*
             * Create inner classes from the collected lambdas
             */
            enhanceInnerClasses(currentClassName, lambdaCollector.getLambdas(), classInformation, statusUpdater, newClassFileFactory, looseTypeVariables);
        }
        // Persistent interfaces fall to the else branch and get only field-access rewriting.
        if (classInformation.isPersistentClass(currentClassName) && !classInformation.isInterface(currentClassName)) {
            PersistentClassVisitor pcv = new PersistentClassVisitor(classWriter, classInformation);
            FieldAccessClassVisitor fcv = new FieldAccessClassVisitor(pcv, fieldInfos, classInformation);

            // Events flow from the lambda rewriter to field access and then to persistence
            // rewriting before reaching the writer.
            LambdaClassRewriter lambdaClassRewriter = new LambdaClassRewriter(fcv, classInformation, lambdaCollector.getLambdas());
            classReader.accept(lambdaClassRewriter, ClassReader.SKIP_FRAMES);
            return classWriter.toByteArray();
        } else {
            FieldAccessClassVisitor fcv = new FieldAccessClassVisitor(classWriter, fieldInfos, classInformation);
            // Non-persistent classes only get their field accesses rewritten, using the field
            // information scanned above.
            classReader.accept(fcv, ClassReader.SKIP_FRAMES);
            return classWriter.toByteArray();
        }
    }

    private void enhanceInnerClasses(final String parentClassName, final Map<String, LambdaInnerClassInfo> lambdas, final ClassInformation classInformation, final StatusUpdater statusUpdater, final NewClassFileFactory newClassFileFactory, final boolean looseTypeVariables) throws IOException {
        // Lambdas that use the enclosing this get a proxy class; the others get a class from
        // EnumClassGenerator.
        for (LambdaInnerClassInfo lambda : lambdas.values()) {
            byte[] bytes;
            if (lambda.usesEnclosingThis()) {
                bytes = LambdaProxyGenerator.generate(lambda, parentClassName);
            } else {
                bytes = EnumClassGenerator.generateClassBytes(lambda, classInformation);
            }
            FileWrapper newClassFile = newClassFileFactory.createNewClassFile(lambda, bytes);
            // Registered right away, so the passes below and later classes can look the new class
            // up.
            classInformation.addInformation(newClassFile);

            if (lambda.usesEnclosingThis()) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                // The proxy goes through the full enhancement itself, which can generate further
                // inner classes for its own lambdas.
                byte[] enhanced = enhanceClass(inputStream, classInformation, newClassFile, statusUpdater, newClassFileFactory, looseTypeVariables);
                if (enhanced != null) {
                    // Saved again under the same derived name, so each stage replaces the bytes of
                    // the one before.
                    newClassFile = newClassFileFactory.createNewClassFile(lambda, enhanced);
                    classInformation.addInformation(newClassFile);
                    // The object-graph pass runs on the enhanced proxy as a non-interface; null
                    // means no change, and the previous file is kept.
                    byte[] graph = enhanceObjectGraph(classInformation, newClassFile, false);
                    if (graph != null) {
                        newClassFile = newClassFileFactory.createNewClassFile(lambda, graph);
                        classInformation.addInformation(newClassFile);
                    }
                }
                // A proxy counts as enhanced only if its own validation passed; generated
                // enum-style classes are always reported as enhanced.
                statusUpdater.addFile(newClassFile, (enhanced != null));
            } else {
                statusUpdater.addFile(newClassFile, true);
            }
        }
    }

    private void verifyBytes(byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        // DEBUG decides whether the verifier prints its analysis to standard output.
        CheckClassAdapter.verify(cr, DEBUG, new PrintWriter(System.out));
    }

    /*
     * Private types
     */

    private interface NewClassFileFactory {
        /**
         * Stores the bytes for the lambda's inner class and returns a wrapper for them; it may be
         * called several times for one lambda, and the later bytes replace the earlier ones.
         */
        FileWrapper createNewClassFile(LambdaInnerClassInfo lambdaInnerClassInfo, byte[] bytes) throws IOException;
    }
}
