package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;
import com.calnolio.imdb.imdbenhancer.status.StatusUpdater;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class visitor that validates Immutable classes and reports errors to the StatusUpdater
 *
 * <p>Usage: Create a ClassReader for the file and run it with this visitor.
 */
public class ASMImmutableClassValidator  extends ClassVisitor {

    private final FileWrapper file;

    private final StatusUpdater statusUpdater;

    /**
     * Constructs a new ASMImmutableClassValidator.
     *
     * @param file the class file to visit with this class visitor
     * @param statusUpdater the StatusUpdater to which detected errors are reported
     */
    ASMImmutableClassValidator(FileWrapper file, StatusUpdater statusUpdater) {
        // No delegate visitor is given, so super calls forward to nothing and return null.
        super(Opcodes.ASM9);
        this.file = file;
        this.statusUpdater = statusUpdater;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // Only finality is checked here. Field types are not checked, and members rejected by
        // isValidMember are skipped.
        if (AbstractEnhancer.isValidMember(access) && (access & Opcodes.ACC_FINAL) == 0) {
            statusUpdater.addErrorMember(file, AbstractEnhancer.convertToInternal(file), name,
                    "Member in Data-Klassen müssen final sein");
        }

        return super.visitField(access, name, descriptor, signature, value);
    }
}
