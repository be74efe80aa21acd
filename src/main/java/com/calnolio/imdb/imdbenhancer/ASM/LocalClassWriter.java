package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.ClassInformation;

import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

/**
 * A special ClassWriter that does not require real files/classes. Instead it
 * utilizes the preloaded caches retrieved from processing local classes
 * (e.g in the same folder).
 *
 */
public class LocalClassWriter extends ClassWriter {

    /**
     * Supplies the type hierarchy for getCommonSuperClass in place of the class-loader lookup that
     * ASM's ClassWriter does by default.
     */
    private final ClassInformation classInformation;

    /**
     * Constructs a ClassWriter object.
     *
     * @param classReader the ClassReader used to read the original class. It
     *                    will be used to copy the entire constant pool from the original
     *                    class and also to copy other fragments of original bytecode where
     *                    applicable.
     * @param classInformation the source of information about the known classes
     */
    public LocalClassWriter(final ClassReader classReader, ClassInformation classInformation) {
        // COMPUTE_FRAMES makes ASM recompute the stack map frames, which the passes drop by
        // reading with SKIP_FRAMES, and with them max stack and max locals.
        super(classReader, COMPUTE_FRAMES);
        this.classInformation = classInformation;
    }

    /**
     * Resolves the common supertype from ClassInformation. If one type is a supertype of the
     * other, that type is returned. If either is an interface, Object is returned. Otherwise
     * type1's superclass chain is walked up to the first class that type2 also has. Example: C
     * extends B and D extends B gives B.
     */
    @Override
    protected String getCommonSuperClass(final String type1, final String type2) {
        Set<String> firstTypeSupers = classInformation.getSuperClassesAndInterfaces(type1);
        Set<String> secondTypeSupers = classInformation.getSuperClassesAndInterfaces(type2);

        if(firstTypeSupers.contains(type2)) return type2;
        if(secondTypeSupers.contains(type1)) return type1;
        if(classInformation.isInterface(type1) || classInformation.isInterface(type2)) {
            return Type.getType(Object.class).getInternalName();
        }

        String next = type1;
        // Starts at type1's superclass, because type1 itself was already tested against
        // secondTypeSupers.
        do {
            next = classInformation.getSuperClassName(next);
        } while(next != null && !secondTypeSupers.contains(next));

        // The chain ended without a shared class, so the result falls back to Object.
        if(next == null) {
            return Type.getType(Object.class).getInternalName();
        } else {
            return next;
        }
    }
}
