/*
 * Adds an owner field with getOwner and setOwner methods to classes under
 * ln/imdb_binding/collection whose superclass lies outside ln/base_collection, and declares that
 * they implement SingleReferencedPersistentObject. visit stores the class and superclass names
 * that needsOwnerField reads, then extends the interface list and generic signature. visitEnd
 * emits the new members before the class is closed, and the two inner adapters write the accessor
 * bodies straight into the next visitor.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * The <code>AddOwnerInformationClassVisitor</code> adds an owner field with accessors to binding collection classes
 * and makes them implement SingleReferencedPersistentObject.
 */
public class AddOwnerInformationClassVisitor extends ClassVisitor {

    private static final String TRANSIENT_DESC = "Lln/imdb/snapshot/api/Transient;";

    private String className;

    private String superName;

    AddOwnerInformationClassVisitor(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Both names must be stored before needsOwnerField runs, since it reads them.
        className = name;
        this.superName = superName;
        if (needsOwnerField()) {
            interfaces = appendInterface(interfaces, "ln/imdb/persistent/SingleReferencedPersistentObject");
            // A generic class signature lists its superclass and then its interfaces, so appending
            // the type at the end adds an interface; a null signature is left null.
            if (signature != null) {
                signature += "Lln/imdb/persistent/SingleReferencedPersistentObject;";
            }
        }
        super.visit(version, access, className, signature, superName, interfaces);
    }

    @Override
    public void visitEnd() {
        // Members are emitted before super.visitEnd, because nothing can be added to a class after
        // it ends.
        if (needsOwnerField()) {
            addOwnerMembers();
        }
        super.visitEnd();
    }

    private String[] appendInterface(String[] originalInterfaces, String newInterface) {
        // A null array is passed on as null rather than grown. With two interfaces the result has
        // three entries, with the new name last.
        if (originalInterfaces == null) {
            return null;
        }
        String[] newInterfaces = new String[originalInterfaces.length + 1];
        System.arraycopy(originalInterfaces, 0, newInterfaces, 0, originalInterfaces.length);
        newInterfaces[originalInterfaces.length] = newInterface;
        return newInterfaces;
    }

    private boolean needsOwnerField() {
        // Both tests are prefix matches on internal names.
        return className.startsWith("ln/imdb_binding/collection")
                && !superName.startsWith("ln/base_collection");
    }

    private void addOwnerMembers() {
        // The field is written to the next visitor directly, so this visitor never sees it.
        FieldVisitor fv = cv.visitField(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT,
                "owner",
                "Lln/imdb/persistent/PersistentObject;",
                null,
                null
        );
        // With visible set to false, the annotation is recorded as invisible at runtime.
        AnnotationVisitor annotationVisitor = fv.visitAnnotation(TRANSIENT_DESC, false);
        annotationVisitor.visitEnd();
        fv.visitEnd();

        MethodVisitor mvGetter = cv.visitMethod(Opcodes.ACC_PUBLIC, "getOwner", "()Lln/imdb/persistent/PersistentObject;", null, null);
        GetOwnerAdvice getOwnerAdvice = new GetOwnerAdvice(mvGetter, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "getOwner", "()Lln/imdb/persistent/PersistentObject;");
        // Calling visitCode on the adapter triggers onMethodEnter, which writes the whole method
        // body.
        getOwnerAdvice.visitCode();

        MethodVisitor mvSetter = cv.visitMethod(Opcodes.ACC_PUBLIC, "setOwner", "(Lln/imdb/persistent/PersistentObject;)V", null, null);
        SetOwnerAdvice setOwnerAdvice = new SetOwnerAdvice(mvSetter, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "setOwner", "(Lln/imdb/persistent/PersistentObject;)V");
        setOwnerAdvice.visitCode();
    }


    private final class GetOwnerAdvice extends AdviceAdapter {

        public GetOwnerAdvice(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            mv.visitCode();
            // The body loads this, reads owner and returns it.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, className, "owner", "Lln/imdb/persistent/PersistentObject;");
            mv.visitInsn(ARETURN);
            // Max stack is 1 for the single reference, and max locals is 1 for this.
            mv.visitMaxs(1,1);
            mv.visitEnd();
        }
    }

    private final class SetOwnerAdvice extends AdviceAdapter {

        public SetOwnerAdvice(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            mv.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitFieldInsn(PUTFIELD, className, "owner", "Lln/imdb/persistent/PersistentObject;");
            mv.visitInsn(RETURN);
            // The stack holds this and the argument, and the locals are this and the parameter, so
            // both maxima are 2.
            mv.visitMaxs(2,2);
            mv.visitEnd();
        }
    }
}
