package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The {@code ASMDeleteMethodVisitor} checks that a {@code delete()} method of a class extending
 * PersistentResource calls {@code super.delete()} at the very first call in {@code delete()}.
 */
public class ASMDeleteMethodVisitor extends MethodVisitor {

    private final ASMClassValidator validator;

    /**
     * These are the names of the classes whose {@code delete()} counts as a call to {@code super.delete()}.
     */
    private final Set<String> persistentClassNames;

    /**
     * This is {@code true} if and only if there is a call to
     * {@code super.delete()} in {@code delete()}.
     */
    private boolean superDeleteFound;

    /**
     * This is {@code true} if and only if there is a call to
     * {@code super.delete()} that is not the very first call in {@code delete()}.
     */
    private boolean superDeleteNotFirst;

    /**
     * This is the name of the first call in {@code delete()}.
     */
    @Nullable
    private String firstCallName;

    /**
     * Creates a new {@code ASMDeleteMethodVisitor}.
     *
     * @param validator the class validator to which problems are reported
     * @param persistentClassNames the names of the classes whose {@code delete()} counts as a call
     *                             to {@code super.delete()}
     * @param mv the method visitor to delegate to
     */
    public ASMDeleteMethodVisitor(ASMClassValidator validator, Set<String> persistentClassNames, MethodVisitor mv) {
        super(Opcodes.ASM9, mv);
        this.validator = validator;
        this.persistentClassNames = persistentClassNames;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // Only an INVOKESPECIAL of delete()V on a listed owner counts. A virtual this.delete() or
        // a delete with arguments does not.
        if (name.equals("delete") && descriptor.equals("()V") && opcode == Opcodes.INVOKESPECIAL
                && persistentClassNames.contains(owner)) {
            // firstCallName is non-null here only if an earlier instruction was recorded. The
            // super call itself is recorded below, after this check.
            if (firstCallName != null) {
                superDeleteNotFirst = true;
            }
            superDeleteFound = true;
        }

        // Ignore calls inserted by coverage and profiling tools
        if ((!owner.contains("intellij") || !owner.contains("coverage")) && !owner.startsWith("com/jprofiler")) {
            recordFirstCall("visitMethodInsn " + owner + " " + name + " " + descriptor);
        }

        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    @Override
    public void visitInsn(int opcode) {
        // Plain instructions, labels and try-catch blocks are not recorded, so loads, stores and
        // returns before super.delete() do not break the rule.
        super.visitInsn(opcode);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
        recordFirstCall("visitInvokeDynamicInsn " + name + " " + descriptor);
        super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // Jumps and switches are recorded as the first "call", so an if or switch before
        // super.delete() is reported.
        recordFirstCall("visitJumpInsn");
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitLabel(Label label) {
        super.visitLabel(label);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        recordFirstCall("visitTableSwitchInsn");
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        recordFirstCall("visitLookupSwitchInsn");
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        super.visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public void visitEnd() {
        // At most one error is reported per method, and a missing call takes precedence over wrong
        // order.
        if (!superDeleteFound) {
            validator.reportError(
                    "Classes that derive from 'PersistentResource'"
                            + " and that override 'delete()' have to call 'super.delete()' at the very first call"
                            + " in 'delete()'.");
        } else if (superDeleteNotFirst) {
            validator.reportError(
                    "'super.delete()' has to be the very first method call in 'delete()'."
                            + " But the first call was '" + firstCallName +"'");
        }
        super.visitEnd();
    }

    private void recordFirstCall(@NotNull String callName) {
        // Only the first recorded instruction is kept. Later calls never replace it.
        if (firstCallName == null) {
            firstCallName = callName;
        }
    }
}
