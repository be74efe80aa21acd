/*
 * Holds the name and ASM type of one field and whether the field carries the Disc or RAM
 * annotation. `AnnotationClassAdapter` sets these flags during its scan.
 */
package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.ASM.ASMEnhancer;

import org.objectweb.asm.Type;

public class FieldDescriptor {
    private final String name;
    private final Type type;
    private boolean discAnnotated;
    private boolean ramAnnotated;

    public FieldDescriptor(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public Type getType() {
        return this.type;
    }

    public void setDiscAnnotated(boolean annotated) {
        this.discAnnotated = annotated;
    }

    public boolean isDiscAnnotated() {
        return this.discAnnotated;
    }

    /**
     * A Disc annotation on the field always wins. Otherwise the field is Disc only when its type's
     * class is a Disc class and the field lacks RAM. Example: a RAM field whose type is a Disc
     * class gives false, and a field with both annotations gives true.
     */
    public boolean isDiscField(ClassInformation classInformation) {
        return this.discAnnotated || (classInformation.isDiscClass(this.typeInternalName()) && !this.ramAnnotated);
    }

    public boolean isRamAnnotated() {
        return ramAnnotated;
    }

    public void setRamAnnotated(boolean ramAnnotated) {
        this.ramAnnotated = ramAnnotated;
    }

    private String typeInternalName() {
        return ASMEnhancer.getComplexType(type).getInternalName();
    }
}
