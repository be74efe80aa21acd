package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer.FieldDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Collects the final fields of one class, and for each of its methods the field instructions that
 * touch fields of that same persistent class.
 */
public class ASMFieldInformationVisitor extends ClassVisitor {

    private String className;

    private final ClassInformation classInformation;

    /**
     * Set of all fields that are declared final.
     */
    private final Set<FieldKey> finalFields = new HashSet<>();

    /**
     * Keyed by owner, name and descriptor, so overloaded methods get separate entries.
     */
    private final Map<MethodKey, MethodFieldAccessVisitor> methodFieldAccess =  new HashMap<>();

    /**
     * Scans the given classReader for field accesses and collects all fields that are declared final.
     *
     * @param classInformation information about the imdb environment
     */
    static ASMFieldInformationVisitor scan(ClassReader classReader, ClassInformation classInformation) {
        ASMFieldInformationVisitor visitor = new ASMFieldInformationVisitor(classInformation);
        // SKIP_DEBUG drops line numbers and local variable names. Field instructions are still
        // visited.
        classReader.accept(visitor, ClassReader.SKIP_DEBUG);
        return visitor;
    }

    private ASMFieldInformationVisitor(ClassInformation classInformation) {
        super(Opcodes.ASM9);
        this.classInformation = classInformation;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // className must be set before visitMethod and visitField build their keys. ClassReader
        // calls visit first.
        className = name;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        MethodFieldAccessVisitor fieldAccessVisitor = new MethodFieldAccessVisitor(visitor);
        // Name plus descriptor is unique within one class file, so no entry is overwritten.
        methodFieldAccess.put(new MethodKey(className, name, descriptor), fieldAccessVisitor);
        return fieldAccessVisitor;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        if (AbstractEnhancer.isValidMember(access) && (access & Opcodes.ACC_FINAL) > 0) {
            finalFields.add(new FieldKey(className, name));
        }
        return super.visitField(access, name, descriptor, signature, value);
    }

    /**
     * Checks if the specified method accesses a non-final field of the same declaring class.
     *
     * @param methodOwner the internal name of the declaring class file
     * @param methodName the method name
     * @param methodDescriptor the method descriptor
     * @return true if the method accesses a non-final field of the same declaring class
     */
    boolean accessesNonFinalField(String methodOwner, String methodName, String methodDescriptor) {
        MethodKey key = new MethodKey(methodOwner, methodName, methodDescriptor);
        MethodFieldAccessVisitor methodFieldAccessVisitor = methodFieldAccess.get(key);
        // A method that was never visited counts as not accessing any field.
        return methodFieldAccessVisitor != null && !methodFieldAccessVisitor.nonFinalFieldAccesses.isEmpty();
    }

    boolean usesDiscField(String methodOwner, String methodName, String methodDescriptor) {
        MethodKey key = new MethodKey(methodOwner, methodName, methodDescriptor);
        MethodFieldAccessVisitor methodFieldAccessVisitor = methodFieldAccess.get(key);
        return methodFieldAccessVisitor != null && !methodFieldAccessVisitor.discFieldAccesses.isEmpty();
    }

    /**
     * Records the accesses of a single method to non-final and DISC fields of the declaring class.
     */
    private class MethodFieldAccessVisitor extends MethodVisitor {

        /**
         * Set of all non-final fields of the declaring class that are accessed in this method.
         */
        private final Set<FieldKey> nonFinalFieldAccesses = new HashSet<>();

        /**
         * Set of all fields with a DISC type that are accessed in this method.
         */
        private final Set<FieldKey> discFieldAccesses = new HashSet<>();

        private MethodFieldAccessVisitor(MethodVisitor visitor) {
            super(Opcodes.ASM9, visitor);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDescriptor) {
            // Every field opcode reaches this point, so reads are recorded as well as writes.
            FieldKey key = new FieldKey(owner, fieldName);
            Optional<FieldDescriptor> field = classInformation.getField(owner, fieldName);
            // Instructions on fields of other owners, or on fields classInformation does not know,
            // are ignored.
            if (AbstractEnhancer.isSameClass(className, owner) && classInformation.isPersistentClass(owner) && field.isPresent()) {
                // ClassReader visits all fields before any method, so finalFields is already
                // complete when method instructions arrive.
                if (!finalFields.contains(key)) {
                    nonFinalFieldAccesses.add(key);
                }
                if (field.get().isDiscField(classInformation)) {
                    discFieldAccesses.add(key);
                }
            }
            super.visitFieldInsn(opcode, owner, fieldName, fieldDescriptor);
        }
    }

    boolean isFinalField(String fieldOwner, String fieldName) {
        return finalFields.contains(new FieldKey(fieldOwner, fieldName));
    }

    /**
     * Used to identify methods
     */
    static final class MethodKey {
        private final String owner;
        private final String name;
        private final String descriptor;

        /**
         * All three parts must be non-null, because equals and hashCode dereference them.
         */
        MethodKey(String owner, String name, String descriptor) {
            this.owner = owner;
            this.name = name;
            this.descriptor = descriptor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MethodKey that = (MethodKey) o;

            return descriptor.equals(that.descriptor) && name.equals(that.name) && owner.equals(that.owner);
        }

        @Override
        public int hashCode() {
            // Combines the same three parts that equals compares, so equal keys hash alike in
            // HashMap.
            int result = name.hashCode();
            result = 31 * result + descriptor.hashCode();
            result = 31 * result + owner.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // For example, owner a/B, name m and descriptor (I)V give "a/B.m(I)V".
            return owner + "." + name + descriptor;
        }
    }

    /**
     * Used to identify field in hashmaps
     */
    static final class FieldKey {
        private final String owner;
        private final String name;

        /**
         * Owner and name must be non-null for equals and hashCode. The field descriptor is not
         * part of the key.
         */
        FieldKey(String owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FieldKey fieldKey = (FieldKey) o;

            if (!owner.equals(fieldKey.owner)) return false;
            return name.equals(fieldKey.name);

        }

        @Override
        public int hashCode() {
            int result = owner.hashCode();
            result = 31 * result + name.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // For example, owner a/B and name f give "a/B.f".
            return owner + "." + name;
        }
    }
}
