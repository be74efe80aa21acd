/*
 * Class visitor that makes the visited class public and clears its private and protected flags,
 * passing everything else through unchanged; isChanged tells whether the class was not public
 * before.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class ObjectGraphMakeClassPublic extends ClassVisitor {
    private boolean wasNonPublic = false;

    ObjectGraphMakeClassPublic(ClassVisitor classVisitor) {
        super(Opcodes.ASM9, classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Sticky flag: once a non-public class is seen, isChanged stays true for this visitor.
        wasNonPublic = wasNonPublic || ((access & Opcodes.ACC_PUBLIC) == 0);
        // reset the private or protected, and use public instead
        access = access & ~Opcodes.ACC_PRIVATE
                        & ~Opcodes.ACC_PROTECTED
                        | Opcodes.ACC_PUBLIC;
        // The & operators bind before |, so for package-private access 0x30 the result is 0x31.
        cv.visit(version, access, name, signature, superName, interfaces);
    }

    public boolean isChanged() {
        return wasNonPublic;
    }
}
