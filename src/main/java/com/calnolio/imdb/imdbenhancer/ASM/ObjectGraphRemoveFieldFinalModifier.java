/*
 * Class visitor that clears ACC_FINAL on every field it passes on and records whether any field
 * was final, so that callers can use isChanged to decide whether the class was altered.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class ObjectGraphRemoveFieldFinalModifier extends ClassVisitor {
    private boolean hadFinalField;

    ObjectGraphRemoveFieldFinalModifier(ClassVisitor classVisitor) {
        super(Opcodes.ASM9, classVisitor);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        boolean hadFinal = (access & Opcodes.ACC_FINAL) == Opcodes.ACC_FINAL;
        // Sticky across fields: a single final field is enough to make isChanged true.
        this.hadFinalField = this.hadFinalField || hadFinal;
        access &= ~Opcodes.ACC_FINAL;
        return super.visitField(access, name, descriptor, signature, value);
    }

    public boolean isChanged() {
        return this.hadFinalField;
    }
}
