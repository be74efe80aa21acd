/*
 * Builds with ASM the complete class file of a single-constant enum that stands in for a lambda
 * capturing nothing. Its static initialiser creates the one constant and the $VALUES array, and
 * values() hands out copies of that array. The interface method forwards its arguments to the
 * lambda's static implementation method in the outer class. The class is named after the lambda's
 * outer class, e.g. calnolio/example/Person$Lambda1.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.ClassInformation;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates an enum with one constant that implements the functional interface of a lambda which
 * captures nothing, by calling its static implementation method.
 * @see LambdaInnerClassInfo
 */
final class EnumClassGenerator {

    static final String CONSTANT_NAME = "INSTANCE";

    private static final String ENUM = "java/lang/Enum";

    private EnumClassGenerator() {
    }

    static byte[] generateClassBytes(LambdaInnerClassInfo lambda, ClassInformation classInformation) {
        String name = lambda.getFullQualifiedNewInnerClassName();
        String descriptor = "L" + name + ";";
        String arrayDescriptor = "[" + descriptor;
        // COMPUTE_FRAMES also computes maximum stack and locals, which is why every method below
        // ends with visitMaxs(0, 0).
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        // Writes class file version 11 as a final enum without ACC_PUBLIC, so the class is
        // package-private. The generic signature records Enum of the class itself plus the
        // functional interface.
        writer.visit(Opcodes.V11, Opcodes.ACC_FINAL | Opcodes.ACC_SUPER | Opcodes.ACC_ENUM, name,
                "L" + ENUM + "<" + descriptor + ">;L" + lambda.getInterfaceClassName() + ";", ENUM,
                new String[] {lambda.getInterfaceClassName()});
        // The one constant, which the rewritten call sites load with GETSTATIC.
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM, CONSTANT_NAME,
                descriptor, null, null).visitEnd();
        // A synthetic backing array for values(), filled once in the static initialiser.
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC, "$VALUES",
                arrayDescriptor, null, null).visitEnd();

        // private <init>(String name, int ordinal)
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PRIVATE, "<init>", "(Ljava/lang/String;I)V", null, null);
        mv.visitCode();
        // Passes the name and ordinal on to Enum's constructor, which every enum constructor must
        // call.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitVarInsn(Opcodes.ILOAD, 2);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, ENUM, "<init>", "(Ljava/lang/String;I)V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        // static { INSTANCE = new X("INSTANCE", 0); $VALUES = new X[] {INSTANCE}; }
        mv = writer.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();
        // NEW and DUP leave two references: the constructor call consumes one and the other is
        // stored into INSTANCE.
        mv.visitTypeInsn(Opcodes.NEW, name);
        mv.visitInsn(Opcodes.DUP);
        mv.visitLdcInsn(CONSTANT_NAME);
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", "(Ljava/lang/String;I)V", false);
        mv.visitFieldInsn(Opcodes.PUTSTATIC, name, CONSTANT_NAME, descriptor);
        // Creates a one-element array and stores INSTANCE at index 0 before publishing the array
        // as $VALUES.
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, name);
        mv.visitInsn(Opcodes.DUP);
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitFieldInsn(Opcodes.GETSTATIC, name, CONSTANT_NAME, descriptor);
        mv.visitInsn(Opcodes.AASTORE);
        mv.visitFieldInsn(Opcodes.PUTSTATIC, name, "$VALUES", arrayDescriptor);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        // public static X[] values(), which Enum.valueOf reads
        mv = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "values", "()" + arrayDescriptor, null, null);
        mv.visitCode();
        mv.visitFieldInsn(Opcodes.GETSTATIC, name, "$VALUES", arrayDescriptor);
        // clone gives each caller its own array, so changing the returned array never alters
        // $VALUES. ASM accepts the array descriptor as the owner of this call.
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, arrayDescriptor, "clone", "()Ljava/lang/Object;", false);
        mv.visitTypeInsn(Opcodes.CHECKCAST, arrayDescriptor);
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        // the interface method passes its arguments, cast to the instantiated types, on
        mv = writer.visitMethod(Opcodes.ACC_PUBLIC, lambda.getInterfaceMethodName(), lambda.getInterfaceDesc(), null, null);
        mv.visitCode();
        // Slot 0 holds this, so arguments start at slot 1. A long or double takes two slots, so
        // for (JLjava/lang/Object;) the loads read slots 1 and 3.
        int local = 1;
        for (Type argument : Type.getArgumentTypes(lambda.getGenericInterfaceDesc())) {
            mv.visitVarInsn(LambdaClassRewriter.loadOpcode(argument.getDescriptor()), local);
            local += LambdaClassRewriter.isWideType(argument.getDescriptor()) ? 2 : 1;
            // Reference arguments are cast to the instantiated parameter types because the erased
            // signature may declare them more broadly, e.g. Object for a Function used at String.
            if (!ASMEnhancer.isPrimitive(argument)) {
                ASMEnhancer.emitCheckCast(mv, argument);
            }
        }
        String outerClassName = lambda.getOuterClassName();
        // The last argument tells ASM whether the owner is an interface, which a static call to an
        // interface method requires.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, outerClassName, lambda.getLambdaMethodName(), lambda.getLambdaMethodDesc(),
                classInformation.isInterface(outerClassName));
        // The result is cast to the instantiated return type, then returned with the opcode for
        // its kind: IRETURN for int, ARETURN for objects, RETURN for void.
        Type returnType = Type.getReturnType(lambda.getGenericInterfaceDesc());
        if (!ASMEnhancer.isPrimitive(returnType)) {
            ASMEnhancer.emitCheckCast(mv, returnType);
        }
        mv.visitInsn(LambdaClassRewriter.returnOpcode(returnType.getDescriptor()));
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        writer.visitEnd();
        return writer.toByteArray();
    }
}
