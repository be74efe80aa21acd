/*
 * Builds, with ASM, the bytes of a final package-private class that implements one functional
 * interface by forwarding to a lambda method already present in the outer class. generate declares
 * the class and its inner-class entries, then adds fields, then a constructor and the single
 * interface method. The constructor and the interface method share the outer field name and the
 * CapturedField list, so both use the same field names and the same parameter order. When the
 * lambda calls into the outer class, the proxy holds the outer instance and invokes the lambda
 * method virtually on it; otherwise it invokes it statically.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates the byte code for a proxy class that implements a functional
 * interface.
 * @see LambdaInnerClassInfo
 */
final class LambdaProxyGenerator {

    /**
     * Name of the field holding the outer instance; the field declaration, the constructor's store
     * and the interface method's load all use it.
     */
    private static final String outerFieldName = "this$0";

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private LambdaProxyGenerator() {
        throw new IllegalStateException("unused");
    }

    /**
     * Creates a generated implementation of a functional interface.
     * @param lambdaClassInfo   information about the anonymous class (java 8 lambda)
     * @param outerClassName    the name of the class containing the lambda expression
     * @return the byte code of the generated class implementing the lambda's interface
     */
    static byte[] generate(LambdaInnerClassInfo lambdaClassInfo, String outerClassName) {
        // COMPUTE_FRAMES makes ASM compute stack map frames and also max stack and max locals, so
        // the visitMaxs values passed below are ignored.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);

        // Java 11 class format, extending Object and implementing exactly the one interface; it
        // has no public flag, so it is package-private.
        writer.visit(
                Opcodes.V11,
                Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
                lambdaClassInfo.getFullQualifiedNewInnerClassName(),
                null,
                Type.getInternalName(Object.class),
                new String[] {lambdaClassInfo.getInterfaceClassName()}
        );
        // The second argument false records the annotation as invisible at runtime.
        writer.visitAnnotation("Lln/imdb/Persistent;", false);

        // InnerClasses entry that registers the generated class as a static final member of the
        // outer class under its short name.
        writer.visitInnerClass(
                lambdaClassInfo.getFullQualifiedNewInnerClassName(),
                outerClassName,
                lambdaClassInfo.getNewInnerClassName(),
                Opcodes.ACC_STATIC | Opcodes.ACC_FINAL);

        // A '$' in the interface name is taken as a nested interface, and an InnerClasses entry is
        // written for it with the outer class as its owner; for example "p/A$Fn" gets the short
        // name "Fn".
        if(lambdaClassInfo.getInterfaceClassName().contains("$")) {
            String name = lambdaClassInfo.getInterfaceClassName().substring(
                    lambdaClassInfo.getInterfaceClassName().lastIndexOf('$') + 1);
            writer.visitInnerClass(
                    lambdaClassInfo.getInterfaceClassName(),
                    outerClassName,
                    name,
                    Opcodes.ACC_STATIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT);
        }

        // This flag also decides whether the constructor expects the outer instance first and
        // whether the call below is INVOKEVIRTUAL or INVOKESTATIC.
        if(lambdaClassInfo.containsCallToOuterClass()) {
            addOuterField(writer, outerClassName);
        }

        // Fields must be declared first, because the constructor and the interface method rely on
        // the returned names and descriptors.
        List<CapturedField> capturedFields = addCapturedFields(lambdaClassInfo, writer);
        addConstructor(writer, outerClassName, lambdaClassInfo, capturedFields);
        addInterfaceMethod(writer, outerClassName, lambdaClassInfo, capturedFields);

        writer.visitEnd();
        return writer.toByteArray();
    }

    private static void addOuterField(ClassWriter writer, String outerClassName) {
        FieldVisitor outerField = writer.visitField(Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE,
                outerFieldName, "L" + outerClassName + ";", null, null);
        outerField.visitEnd();
    }

    private static List<CapturedField> addCapturedFields(LambdaInnerClassInfo lambdaClassInfo, ClassWriter writer) {
        Type[] capturedLambdaParams = lambdaClassInfo.getLambdaParameters();
        List<CapturedField> capturedFields = new ArrayList<>(capturedLambdaParams.length);

        int counter = 1;
        for(Type param : capturedLambdaParams) {
            CapturedField field = new CapturedField("param" + counter++, param.getDescriptor());
            FieldVisitor fieldVisitor = writer.visitField(
                    Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE,
                    field.name,
                    field.descriptor,
                    null,
                    null);
            fieldVisitor.visitEnd();
            capturedFields.add(field);
        }

        return capturedFields;
    }

    private static void addConstructor(ClassWriter writer, String outerClassName, LambdaInnerClassInfo lambdaClassInfo,
            List<CapturedField> capturedFields) {
        // Package-private constructor whose descriptor comes from lambdaClassInfo; it has to list
        // the outer type (if used) and then the captured types in field order, because the slots
        // are read in that order.
        MethodVisitor constructor = writer.visitMethod(0, "<init>", lambdaClassInfo.getInnerClassCTorDesc(), null, null);
        constructor.visitCode();

        // The outer field is stored before the Object constructor runs; the JVM allows this for a
        // field declared in the class itself.
        if(lambdaClassInfo.containsCallToOuterClass()) {
            constructor.visitVarInsn(Opcodes.ALOAD, 0);
            constructor.visitVarInsn(Opcodes.ALOAD, 1);
            constructor.visitFieldInsn(Opcodes.PUTFIELD,
                    lambdaClassInfo.getFullQualifiedNewInnerClassName(),
                    outerFieldName,
                    "L" + outerClassName + ";");
        }

        constructor.visitVarInsn(Opcodes.ALOAD, 0); // push "this"
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false); // call super constructor with this on stack

        // Slot 0 is this; slot 1 holds the outer instance when present, so captured values start
        // at slot 1 or 2.
        int varIndex = 1;
        if(lambdaClassInfo.containsCallToOuterClass()) {
            varIndex++;
        }
        // store all variables on the new lambda class
        for(CapturedField field : capturedFields) {
            constructor.visitVarInsn(Opcodes.ALOAD, 0); // push "this"
            constructor.visitVarInsn(LambdaClassRewriter.loadOpcode(field.descriptor), varIndex); // load variable
            constructor.visitFieldInsn(Opcodes.PUTFIELD,
                    lambdaClassInfo.getFullQualifiedNewInnerClassName(),
                    field.name, field.descriptor);
            varIndex += LambdaClassRewriter.isWideType(field.descriptor) ? 2 : 1;
        }
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(2, 2 + capturedFields.size());
        constructor.visitEnd();
    }

    private static void addInterfaceMethod(ClassWriter writer, String outerClassName,
            LambdaInnerClassInfo lambdaClassInfo, List<CapturedField> capturedFields) {
        // The interface method reads its fields from the generated class and calls the lambda
        // method in the outer class.
        String generatedClassName = lambdaClassInfo.getFullQualifiedNewInnerClassName();

        // Declared with getInterfaceDesc, while the arguments below are loaded and cast using
        // getGenericInterfaceDesc.
        MethodVisitor interfaceMethod = writer.visitMethod(
                Opcodes.ACC_PUBLIC,
                lambdaClassInfo.getInterfaceMethodName(),
                lambdaClassInfo.getInterfaceDesc(),
                null,
                null
        );
        interfaceMethod.visitCode();

        // use the outer instance if the lambda calls into the outer class
        if(lambdaClassInfo.containsCallToOuterClass()) {
            //load the outer class onto the stack
            interfaceMethod.visitVarInsn(Opcodes.ALOAD, 0);
            // Pushing the outer instance first makes it the receiver of the INVOKEVIRTUAL below.
            interfaceMethod.visitFieldInsn(Opcodes.GETFIELD,
                    generatedClassName,
                    outerFieldName,
                    "L" + outerClassName + ";");
        }

        // load local variables on the stack
        for(CapturedField field : capturedFields) {
            // Captured values go on the stack in field order, ahead of the interface arguments, so
            // the lambda method has to take captured values first.
            interfaceMethod.visitVarInsn(Opcodes.ALOAD, 0); // push "this"
            interfaceMethod.visitFieldInsn(
                    Opcodes.GETFIELD,
                    generatedClassName,
                    field.name,
                    field.descriptor
            );
        }

        // Interface arguments are read from slot 1 onward, two slots for wide types; each
        // reference argument is cast to its type in getGenericInterfaceDesc so that it matches the
        // lambda method's descriptor.
        Type[] genericParameters = Type.getArgumentTypes(lambdaClassInfo.getGenericInterfaceDesc());
        // offset the index by 1 since the first element is the "this" variable
        int localVarPointer = 1;
        for(Type argType : genericParameters) {
            String descriptor = argType.getDescriptor();
            interfaceMethod.visitVarInsn(LambdaClassRewriter.loadOpcode(descriptor), localVarPointer);
            localVarPointer += LambdaClassRewriter.isWideType(descriptor) ? 2 :1;
            if(!ASMEnhancer.isPrimitive(argType)) ASMEnhancer.emitCheckCast(interfaceMethod, argType);
        }

        // execute the call to the outer class that is the generated lambda method, on the outer
        // instance or, for a static lambda method, without one
        interfaceMethod.visitMethodInsn(
                lambdaClassInfo.containsCallToOuterClass() ? Opcodes.INVOKEVIRTUAL : Opcodes.INVOKESTATIC,
                outerClassName,
                lambdaClassInfo.getLambdaMethodName(),
                lambdaClassInfo.getLambdaMethodDesc(),
                false
        );
        // we have to cast the return value of the interface method to the actual return type
        Type returnType = Type.getReturnType(lambdaClassInfo.getGenericInterfaceDesc());
        // Reference results are cast to the return type in getGenericInterfaceDesc; primitive
        // results are returned unchanged.
        if(!ASMEnhancer.isPrimitive(returnType)) ASMEnhancer.emitCheckCast(interfaceMethod, returnType);

        interfaceMethod.visitInsn(LambdaClassRewriter.returnOpcode(returnType.getDescriptor()));
        interfaceMethod.visitMaxs(5, 3);
        interfaceMethod.visitEnd();
    }

    /**
     * Pairs a generated field name with its type descriptor so the constructor and the interface
     * method name the same field.
     */
    private static final class CapturedField {
        private final String name;
        private final String descriptor;

        private CapturedField(String name, String descriptor) {
            this.name = name;
            this.descriptor = descriptor;
        }
    }
}
