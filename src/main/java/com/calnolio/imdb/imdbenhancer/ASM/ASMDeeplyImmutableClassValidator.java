package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;
import com.calnolio.imdb.imdbenhancer.status.StatusUpdater;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Class visitor that validates DeeplyImmutable classes and reports errors to the StatusUpdater
 *
 * <p>Usage: Create a ClassReader for the file and run it with this visitor.
 */
public class ASMDeeplyImmutableClassValidator extends ClassVisitor {

    /**
     * The four collection interfaces whose generic fields are accepted only if every class type in
     * their signature is simple or maps to a simple type.
     */
    private static final Type listType = Type.getType("Lcom/calnolio/base/collection/list/IList;");
    private static final Type setType = Type.getType("Lcom/calnolio/base/collection/set/ISet;");
    private static final Type mapType = Type.getType("Lcom/calnolio/base/collection/map/IMap;");
    private static final Type linkedMapType = Type.getType("Lcom/calnolio/base/collection/map/ILinkedMap;");

    private static final String OBJECT_INTERNAL_NAME = Type.getInternalName(Object.class);

    private final FileWrapper file;

    private final StatusUpdater statusUpdater;

    private final ClassInformation classInformation;

    /**
     * Filled once in visit from the class signature and read when collection element types are
     * checked. Values go through Type.getObjectType, so they are internal names.
     */
    private final Map<String, String> typeVariables = new HashMap<>();

    /**
     * Constructs a new ASMDeeplyImmutableClassValidator.
     *
     * @param file the class file to visit with this class visitor
     * @param statusUpdater the StatusUpdater to which detected errors are reported
     * @param classInformation the collected class information
     */
    ASMDeeplyImmutableClassValidator(FileWrapper file, StatusUpdater statusUpdater,
                                     ClassInformation classInformation)
    {
        super(Opcodes.ASM9);
        this.file = file;
        this.statusUpdater = statusUpdater;
        this.classInformation = classInformation;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Each check reports separately, so one class can receive several errors.
        if (!ASMEnhancer.isAbstract(access) && !ASMEnhancer.isFinal(access)) {
            statusUpdater.addError(file, name, "DeeplyImmutable-Klassen müssen final oder abstract sein!");
        }
        if (!classInformation.isDeeplyImmutableClass(superName) && !superName.equals(OBJECT_INTERNAL_NAME)) {
            statusUpdater.addError(
                    file,
                    name,
                    "Die Superklasse einer DeeplyImmutable-Klasse muss auch DeeplyImmutable sein (" + superName + ")!"
            );
        }
        // ClassReader calls visit before any visitField, so this map is complete before the first
        // field is checked.
        typeVariables.putAll(TypeVariableCollector.parseTypeVariables(signature));
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        if (ASMEnhancer.isTransient(access)) {
            statusUpdater.addErrorMember(file, AbstractEnhancer.convertToInternal(file), name,
                    "Member in DeeplyImmutable-Klassen dürfen nicht transient sein");
        }
        // Members rejected by isValidMember skip the final and type checks, but the transient
        // check above still applies to them.
        if (AbstractEnhancer.isValidMember(access)) {
            if (!ASMEnhancer.isFinal(access)) {
                statusUpdater.addErrorMember(file, AbstractEnhancer.convertToInternal(file), name,
                        "Member in DeeplyImmutable-Klassen müssen final sein");
            }
            Type type = Type.getType(descriptor);
            // A field passes if any one of these holds. The type checks use the erased descriptor
            // type, while the collection check also reads the generic signature.
            if (!classInformation.isDeeplyImmutableClass(type.getInternalName()) &&
                    !classInformation.isEnum(type.getInternalName()) &&
                    !isImmutableCollectionType(type, signature) &&
                    !isSimpleType(type))
            {
                statusUpdater.addErrorMember(file, AbstractEnhancer.convertToInternal(file), name,
                        "Member in DeeplyImmutable-Klassen müssen Primitive, Enums oder DeeplyImmutable sein");
            }
        }

        return super.visitField(access, name, descriptor, signature, value);
    }

    /**
     * Primitives, their boxed wrappers and java/lang/String count as simple.
     */
    private static boolean isSimpleType(Type type) {
        return ASMEnhancer.isPrimitive(type) || ASMEnhancer.isBoxedType(type) || type.equals(Type.getType(String.class));
    }

    private boolean isImmutableCollectionType(Type type, String signature) {
        // A null signature means the field has no generic type information.
        if (signature == null) {
            return false;
        }
        if (type.equals(setType) || type.equals(listType) || type.equals(mapType) || type.equals(linkedMapType)) {
            return hasImmutableElements(signature, type);
        }
        return false;
    }

    /**
     * Every class type that ClassTypeMatchVisitor reports for the signature, besides the collection
     * itself, must pass. A single failing type rejects the field.
     */
    private boolean hasImmutableElements(String signature, Type collectionType) {
        return ClassTypeMatchVisitor.allClassTypesMatch(signature, type -> type.equals(collectionType) || isSimpleType(type) || isImmutableTypeVariable(type));
    }

    private boolean isImmutableTypeVariable(Type type) {
        String internalName = type.getInternalName();
        String boundType = typeVariables.get(internalName);
        // Names not in typeVariables are not immutable. A known name passes only when its
        // mapped type is simple, for example java/lang/Integer.
        if (boundType == null) {
            return false;
        }
        return isSimpleType(Type.getObjectType(boundType));
    }
}
