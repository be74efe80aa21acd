/*
 * Makes the second pass over a class, after LambdaCollector has filled the map, and writes the
 * whole class on to the next visitor. Only two things change: invokedynamic instructions whose key
 * is in the map, and the access flags of the implementation methods. Every other instruction
 * passes through unchanged.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.ClassInformation;

import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Replaces each collected lambda call site by the creation of its generated class: a new proxy
 * that takes the captured values, or the constant of the generated enum. The implementation
 * methods lose ACC_PRIVATE, so that the generated classes can call them.
 */
final class LambdaClassRewriter extends ClassVisitor {

    private final ClassInformation classInformation;
    /**
     * Keyed by LambdaCollector.key, so a call site yields the same key in both passes.
     */
    private final Map<String, LambdaInnerClassInfo> lambdas;
    /**
     * Set in visit, which ASM calls before any visitMethod, and needed to compute the keys.
     */
    private String className;

    LambdaClassRewriter(ClassVisitor cv, ClassInformation classInformation, Map<String, LambdaInnerClassInfo> lambdas) {
        super(Opcodes.ASM9, cv);
        this.classInformation = classInformation;
        this.lambdas = lambdas;
    }

    static int loadOpcode(String descriptor) {
        return Type.getType(descriptor).getOpcode(Opcodes.ILOAD);
    }

    /**
     * True only for J and D, each of which occupies two local slots.
     */
    static boolean isWideType(String descriptor) {
        return Type.getType(descriptor).getSize() == 2;
    }

    static int returnOpcode(String descriptor) {
        return Type.getType(descriptor).getOpcode(Opcodes.IRETURN);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Clearing only ACC_PRIVATE leaves the method package-private. The generated classes can
        // then reach it, because their names, outer$LambdaN, place them in the same package.
        for (LambdaInnerClassInfo lambda : lambdas.values()) {
            if (lambda.getLambdaMethodName().equals(name) && lambda.getLambdaMethodDesc().equals(descriptor)) {
                access &= ~Opcodes.ACC_PRIVATE;
            }
        }
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // LocalVariablesSorter lets newProxy allocate fresh slots beyond those the method already
        // uses. It is given the final access flags so it knows whether slot 0 holds this.
        return new LocalVariablesSorter(Opcodes.ASM9, access, descriptor, mv) {
            @Override
            public void visitInvokeDynamicInsn(String indyName, String indyDescriptor, Handle bootstrapMethodHandle,
                    Object... bootstrapMethodArguments) {
                String key = LambdaCollector.key(classInformation, className, indyName, indyDescriptor, bootstrapMethodHandle,
                        bootstrapMethodArguments);
                // A call site that was not collected keeps its invokedynamic unchanged.
                LambdaInnerClassInfo lambda = key == null ? null : lambdas.get(key);
                if (lambda == null) {
                    super.visitInvokeDynamicInsn(indyName, indyDescriptor, bootstrapMethodHandle, bootstrapMethodArguments);
                } else if (lambda.usesEnclosingThis()) {
                    // For an instance-method lambda, the captured values are still on the stack
                    // with this first, and they become the proxy's constructor arguments.
                    newProxy(lambda, Type.getArgumentTypes(indyDescriptor));
                } else {
                    // A static lambda captures nothing, so the stack holds nothing to consume, and
                    // loading the enum constant replaces the invokedynamic one for one.
                    String innerClassName = lambda.getFullQualifiedNewInnerClassName();
                    mv.visitFieldInsn(Opcodes.GETSTATIC, innerClassName, EnumClassGenerator.CONSTANT_NAME, "L" + innerClassName + ";");
                }
            }

            /**
             * The captured values are on the stack: they go into new locals, and come back on top
             * of the new, not yet initialised proxy. The new locals are already numbered for mv.
             */
            private void newProxy(LambdaInnerClassInfo lambda, Type[] captured) {
                int[] locals = new int[captured.length];
                // Values are stored last to first because the last captured value is on top of the
                // stack. For captures (Person, String), the String goes into locals[1] before the
                // Person goes into locals[0].
                for (int i = captured.length - 1; i >= 0; i--) {
                    locals[i] = newLocal(captured[i]);
                    mv.visitVarInsn(captured[i].getOpcode(Opcodes.ISTORE), locals[i]);
                }
                mv.visitTypeInsn(Opcodes.NEW, lambda.getFullQualifiedNewInnerClassName());
                mv.visitInsn(Opcodes.DUP);
                // Values are reloaded first to last, so the constructor receives them in call-site
                // order and the stack ends with one proxy reference, as it would after the
                // invokedynamic.
                for (int i = 0; i < captured.length; i++) {
                    mv.visitVarInsn(captured[i].getOpcode(Opcodes.ILOAD), locals[i]);
                }
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, lambda.getFullQualifiedNewInnerClassName(), "<init>",
                        lambda.getInnerClassCTorDesc(), false);
            }
        };
    }
}
