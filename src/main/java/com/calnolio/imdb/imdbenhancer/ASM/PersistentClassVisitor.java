/*
 * Rewrites a persistent class as ASM streams it through, then appends generated members before the
 * class is closed. visit runs first and sets up state that every later callback and inner
 * generator reads. It rejects any class ClassInformation does not report as persistent, records
 * the class name, and collects the names of its disc fields. It may also replace the superclass
 * with DefaultPersistentObject and count the inherited and total fields. visitField and
 * visitInnerClass loosen modifiers as members pass by. visitEnd then emits index constants,
 * index-based field accessors, transactional and swap accessors and a LogConstructorElement
 * constructor, each written by an inner AdviceAdapter when its visitCode is called.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer.FieldDescriptor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.tree.FieldNode;

/**
 * A visitor that transforms a class into a persistent (subclass of
 * DefaultPersistentObject).
 */
@SuppressWarnings("checkstyle:MagicNumber")
final class PersistentClassVisitor extends ClassVisitor {

    // API version to use
    private static final int API_VERSION = Opcodes.ASM9;

    // Name of the enhanced class
    private String enhancedClassName;

    // The enhanced class's superclass
    private String superClassName;

    // Number of fields in this class's superclass (used to handle field getters
    // and setters)
    private int inheritedFieldCount;

    // Total number of managed fields in the class
    private int totalFieldCount;

    // Information about the imdb and the class that's being enhanced
    private final ClassInformation classInformation;

    // Names of the class's swapped (disc) fields
    private final Set<String> swappedFieldNames;

    /**
     * Wraps the next visitor in the chain. The set of disc field names starts empty and is only
     * filled by visit, so the generators see correct data only after visit has run.
     */
    PersistentClassVisitor(ClassVisitor cv, ClassInformation classInformation) {
        super(API_VERSION, cv);
        this.swappedFieldNames = new HashSet<String>();
        this.classInformation = classInformation;
    }

    @Override
    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        // Checked before any state is recorded or anything is forwarded downstream, so a
        // non-persistent class aborts the enhancement without a partial class being written.
        if (!classInformation.isPersistentClass(name)) {
            // The class has to be persistent
            throw new IllegalStateException(
                    "can't enhance non persistent class " + name);
        }

        // Remember the name of the class that's being translated
        this.enhancedClassName = name;

        // Find the swapped (disc) fields
        for (final FieldDescriptor field : classInformation
                .getFields(enhancedClassName)) {
            // Only names are stored. The getter and setter generators later test each own field by
            // name against this set to choose the swap-data path instead of direct field access.
            if (field.isDiscField(classInformation)) {
                swappedFieldNames.add(field.getName());
            }
        }

        // Use DefaultPersistentObject as the superclass of classes that are
        // neither interfaces nor deeply immutable
        if (!classInformation.isInterface(enhancedClassName) && !classInformation
                .isDeeplyImmutableClass(enhancedClassName)) {
            // An already persistent superclass is kept, so its generated accessors can be reached
            // later through INVOKESPECIAL. Any other superclass, such as Object, is replaced,
            // which also changes the superclass written to the output class. Interfaces and deeply
            // immutable classes keep their declared superclass.
            if (!classInformation.isPersistentClass(superName)) {
                // If the enhanced class' base class is not a persistent object,
                // inherit from DefaultPersistentObject.
                superName = "ln/imdb/persistent/DefaultPersistentObject";
            }
        }

        // Remember the superclass in order to use it for generated getters and
        // setters
        this.superClassName = superName;

        // Find the number of inherited and declared fields
        inheritedFieldCount = countFields(classInformation, superClassName);
        // inheritedFieldCount is the offset where this class's own fields start in the shared
        // index space. totalFieldCount also includes the class's own fields. Example: a persistent
        // superclass with 3 fields and a class with 2 own fields gives offset 3 and total 5, so
        // the own fields take global indexes 3 and 4.
        totalFieldCount = countFields(classInformation, this.enhancedClassName);

        // Create modified class definition
        super.visit(version, AbstractEnhancer.makeAccessPublic(access), name,
                signature, superName, interfaces);
    }

    /**
     * Only the access flags of inner classes that are persistent themselves change; all other
     * inner class entries are forwarded untouched.
     */
    @Override
    public void visitInnerClass(String name, String outerName,
            String innerName, int access) {
        // Make persistent inner classes public
        if (classInformation.isPersistentClass(name)) {
            // Clears private and protected and sets public while keeping every other bit. For
            // example, private static becomes public static.
            access = (access & ~Opcodes.ACC_PRIVATE & ~Opcodes.ACC_PROTECTED)
                    | Opcodes.ACC_PUBLIC;
        }

        super.visitInnerClass(name, outerName, innerName, access);
    }

    /**
     * Only member fields of non-interface classes are altered here; the name, descriptor,
     * signature and initial value are always forwarded unchanged.
     */
    @Override
    public FieldVisitor visitField(int access, String name, String desc,
            String signature, Object value) {
        // Remove the final modifier from valid member fields. Interface
        // fields are left unchanged.
        if (!classInformation.isInterface(enhancedClassName) && ASMEnhancer
                .isValidMember(access)) {
            // Dropping final lets the generated _ln_setFieldValue store into the field with
            // PUTFIELD from an ordinary method, which the JVM does not allow for final instance
            // fields outside initialisation.
            access &= ~Opcodes.ACC_FINAL;
        }

        // Create modified field definition
        return super.visitField(access, name, desc, signature, value);
    }

    /**
     * All generated members are appended before the final super.visitEnd, because the downstream
     * visitor must not receive fields or methods after the end of the class. Interfaces get none
     * of them.
     */
    @Override
    public void visitEnd() {
        if (!classInformation.isInterface(enhancedClassName)) {
            // The order of this list defines each own field's local position i. The constants
            // below and every generator's switch walk the same list, so position i means the same
            // field everywhere.
            List<FieldDescriptor> fields = classInformation
                    .getFields(enhancedClassName);

            // Generate constants with field indexes
            for (int i = 0; i < fields.size(); i++) {
                final String fieldName = fields.get(i).getName();
                // One private static final int per own field, holding its local position i rather
                // than its global index. With 3 inherited fields, the second own field's constant
                // is 1 while its global index is 4.
                final FieldNode fieldIndexConstant = new FieldNode(
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE
                                | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                        ASMEnhancer.toConstantInt(fieldName), "I", null, i);
                // FieldNode.accept writes the node straight to the next visitor and bypasses this
                // visitor's visitField, so the final flag on these constants is kept.
                fieldIndexConstant.accept(cv);
            }

            // Generate constant with total field count
            final FieldNode fieldCountConstant = new FieldNode(
                    Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE
                            | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                    "MY_FIELD_COUNT", "I", null, fields.size());
            // MY_FIELD_COUNT counts only this class's own fields, whereas the generated
            // _ln_getFieldCount returns totalFieldCount, which includes inherited ones.
            fieldCountConstant.accept(cv);

            // A class with no own fields gets none of these accessor methods, not even
            // _ln_getFieldCount. Such a class relies on whatever versions its superclass provides;
            // it still receives the constructor below.
            if (!fields.isEmpty()) {
                // Create generic getter
                final MethodVisitor getterMethod = cv.visitMethod(
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_getFieldValue", "(I)Ljava/lang/Object;", null,
                        null);
                (new GetFieldValueGenerator(getterMethod,
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_getFieldValue", "(I)Ljava/lang/Object;"))
                        .visitCode();

                // Create generic setter
                final MethodVisitor setterMethod = cv.visitMethod(
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_setFieldValue", "(ILjava/lang/Object;)V", null,
                        null);
                (new SetFieldValueGenerator(setterMethod,
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_setFieldValue", "(ILjava/lang/Object;)V"))
                        .visitCode();

                // Create field count getter
                final MethodVisitor getFieldCountMethod = cv.visitMethod(
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_getFieldCount", "()I", null, null);
                (new GetFieldCountGenerator(getFieldCountMethod,
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_getFieldCount", "()I")).visitCode();

                // Create field name getter
                final MethodVisitor getFieldNameMethod = cv.visitMethod(
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_getFieldName", "(I)Ljava/lang/String;", null,
                        null);
                (new GetFieldNameGenerator(getFieldNameMethod,
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_getFieldName", "(I)Ljava/lang/String;"))
                        .visitCode();

                // Create isSwappedField method
                final MethodVisitor isSwappedFieldMethod = cv.visitMethod(
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_isSwappedField", "(I)Z", null, null);
                (new IsSwappedFieldGenerator(isSwappedFieldMethod,
                        Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                        "_ln_isSwappedField", "(I)Z")).visitCode();

                // Deeply immutable classes get only the index-based accessors above. The
                // transaction-aware and swap variants are emitted only for classes whose
                // superclass may have been replaced in visit.
                if (!classInformation
                        .isDeeplyImmutableClass(enhancedClassName)) {
                    // Create transaction aware getter
                    final MethodVisitor txnGetterMethod = cv.visitMethod(
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_txn_getFieldValue",
                            "(ILln/imdb/txn/Transaction;)Ljava/lang/Object;",
                            null, null);
                    (new TxnGetFieldValueGenerator(txnGetterMethod,
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_txn_getFieldValue",
                            "(ILln/imdb/txn/Transaction;)Ljava/lang/Object;"))
                            .visitCode();

                    // Create transaction aware setter
                    final MethodVisitor txnSetterMethod = cv.visitMethod(
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_txn_setFieldValue",
                            "(Ljava/lang/Object;ILln/imdb/txn/Transaction;)V",
                            null, null);
                    (new TxnSetFieldValueGenerator(txnSetterMethod,
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_txn_setFieldValue",
                            "(Ljava/lang/Object;ILln/imdb/txn/Transaction;)V"))
                            .visitCode();

                    // Create getter for swappable fields
                    final MethodVisitor swapGetFieldData = cv.visitMethod(
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_swap_getFieldValue",
                            "(ILln/imdb/txn/Transaction;)Ljava/lang/Object;",
                            null, null);
                    (new SwapGetFieldValueGenerator(swapGetFieldData,
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_swap_getFieldValue",
                            "(ILln/imdb/txn/Transaction;)Ljava/lang/Object;"))
                            .visitCode();

                    // Create setter for swappable fields
                    final MethodVisitor swapSetFieldData = cv.visitMethod(
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_swap_setFieldValue",
                            "(Ljava/lang/Object;ILln/imdb/txn/Transaction;)V",
                            null, null);
                    (new SwapSetFieldValueGenerator(swapSetFieldData,
                            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE,
                            "_swap_setFieldValue",
                            "(Ljava/lang/Object;ILln/imdb/txn/Transaction;)V"))
                            .visitCode();
                }
            }

            // Generate a new constructor
            final MethodVisitor constructor = cv.visitMethod(
                    Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, "<init>",
                    "(Lln/imdb/persistent/LogConstructorElement;)V", null,
                    null);
            (new ConstructorGenerator(constructor,
                    Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, "<init>",
                    "(Lln/imdb/persistent/LogConstructorElement;)V"))
                    .visitCode();
        }

        super.visitEnd();
    }

    // Generates code that throws a new IllegalStateException describing a wrong
    // index into the fields. The index is read from the given local variable.
    private void throwWrongIndex(MethodVisitor mv, int paramIndex) {
        // Throw IllegalStateException("message");
        mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        // The frame comes first because this code is reached only as a jump target, the switch
        // default. F_SAME tells the verifier the locals match the previous frame and the operand
        // stack is empty.
        mv.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
        // Two references to the new exception are kept: its constructor consumes one, and the
        // other remains for ATHROW.
        mv.visitInsn(Opcodes.DUP);
        mv.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuilder");
        // The builder is duplicated for the same reason. After that, each append and toString
        // leaves exactly one reference on the stack.
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuilder",
                "<init>", "()V", false);
        mv.visitLdcInsn("wrong index: ");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder",
                "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;",
                false);
        // Loads the caller's original index from the given slot, not the value left by subtracting
        // the inherited offset. With offset 3 and index 7, the message reads "wrong index: 7".
        mv.visitVarInsn(Opcodes.ILOAD, paramIndex);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder",
                "append", "(I)Ljava/lang/StringBuilder;", false);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder",
                "toString", "()Ljava/lang/String;", false);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
                "java/lang/IllegalStateException", "<init>",
                "(Ljava/lang/String;)V", false);
        // Ends this path, so the code emitted next is only reached through its own label.
        mv.visitInsn(Opcodes.ATHROW);
    }

    // Counts the number of persistent fields in a class and all its
    // superclasses below DefaultPersistentObject.
    private static int countFields(ClassInformation ci, String className) {
        // Sums getFields over the class and each superclass reported by ClassInformation. Example:
        // C extends B extends DefaultPersistentObject, with 2 and 3 fields, gives 5.
        int count = 0;
        String currClass = className;
        // Stops at DefaultPersistentObject, whose own fields are never counted, or at null when no
        // further superclass is reported. A class that is DefaultPersistentObject itself therefore
        // counts 0.
        while (currClass != null && !currClass.equals(
                "ln/imdb/persistent/DefaultPersistentObject")) {
            count += ci.getFields(currClass).size();

            currClass = ci.getSuperClassName(currClass);
        }

        return count;
    }

    // Pushes an integer constant to the stack.
    private static void pushInt(MethodVisitor mv, int value) {
        // Values 0 to 5 use the compact ICONST forms. Any other value goes through BIPUSH, whose
        // operand is a single signed byte covering -128 to 127.
        switch (value) {
        case 0:
            mv.visitInsn(Opcodes.ICONST_0);
            break;
        case 1:
            mv.visitInsn(Opcodes.ICONST_1);
            break;
        case 2:
            mv.visitInsn(Opcodes.ICONST_2);
            break;
        case 3:
            mv.visitInsn(Opcodes.ICONST_3);
            break;
        case 4:
            mv.visitInsn(Opcodes.ICONST_4);
            break;
        case 5:
            mv.visitInsn(Opcodes.ICONST_5);
            break;
        default:
            mv.visitIntInsn(Opcodes.BIPUSH, value);
        }
    }

    // Generates field getter code
    private final class GetFieldValueGenerator extends AdviceAdapter {

        public GetFieldValueGenerator(MethodVisitor mv, int access, String name,
                String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes the whole body of _ln_getFieldValue(int). Slot 0 is this and slot 1 the global
         * field index, and every path returns an Object or throws.
         */
        @Override
        protected void onMethodEnter() {
            // Generate a call to _ln_getFieldValue on the superclass if the
            // field is inherited.

            mv.visitCode();
            // Indexes below the inherited count belong to a superclass. INVOKESPECIAL calls the
            // superclass implementation directly instead of dispatching virtually back into this
            // override, which would recurse.
            if (inheritedFieldCount > 0) {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);

                Label notInherited = new Label();

                // if (index < inheritedFieldCount)
                mv.visitJumpInsn(Opcodes.IF_ICMPGE, notInherited);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName,
                        "_ln_getFieldValue", "(I)Ljava/lang/Object;", false);
                mv.visitInsn(Opcodes.ARETURN);

                // else
                mv.visitLabel(notInherited);
                // Branch targets need a stack map frame. The stack is empty here because IF_ICMPGE
                // popped both of its operands.
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                // Turns the global index into this class's local position and leaves it on the
                // stack as the switch key. With 3 inherited fields, index 4 becomes 1.
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);
                mv.visitInsn(Opcodes.ISUB);
            } else {
                // With no inherited fields, global and local indexes coincide, so the raw index is
                // the key. A negative index then falls to the default case.
                mv.visitVarInsn(Opcodes.ILOAD, 1);
            }

            List<FieldDescriptor> fields = classInformation
                    .getFields(enhancedClassName);

            // Lookup switch with one label per field and one default label
            // for out of bounds indexes.
            int labelCount = fields.size();
            // The keys are the dense range 0 to n-1 in ascending order, as the lookup switch
            // instruction needs, with one fresh label per key.
            Label[] labels = new Label[labelCount];
            int[] cases = new int[labelCount];
            Label defaultLabel = new Label();

            for (int i = 0; i < labelCount; i++) {
                labels[i] = new Label();
                cases[i] = i;
            }

            // The switch consumes the key, so each case label starts with an empty stack, which
            // matches the F_SAME frames emitted below.
            mv.visitLookupSwitchInsn(defaultLabel, cases, labels);

            for (int i = 0; i < labelCount; i++) {
                final String fieldName = fields.get(i).getName();

                mv.visitLabel(labels[i]);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                // Disc fields are not read from the object. The current transaction is pushed
                // first as receiver, then this and the global index from slot 1 rather than the
                // local key, and readSwapData returns a Data as the result.
                if (swappedFieldNames.contains(fieldName)) {
                    // Handle datatype swapping field
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "ln/imdb/txn/Transaction", "current",
                            "()Lln/imdb/txn/Transaction;", false);
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                            "ln/imdb/txn/Transaction", "readSwapData",
                            "(Lln/imdb/persistent/DefaultPersistentObject;I)Lln/base_data/Data;",
                            false);
                } else {
                    // Load field and convert native types to objects
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    // The GETFIELD descriptor comes from the field's Type. emitBox then wraps
                    // primitive values so that every case returns an Object.
                    final Type fieldType = fields.get(i).getType();
                    mv.visitFieldInsn(Opcodes.GETFIELD, enhancedClassName,
                            fieldName, fieldType.getDescriptor());

                    ASMEnhancer.emitBox(mv, fieldType);
                }

                // Each case returns directly, so control never falls through into the next case's
                // label.
                mv.visitInsn(Opcodes.ARETURN);
            }

            // throw new IllegalStateException("wrong index: " + index);
            mv.visitLabel(defaultLabel);
            // Out-of-range keys end here and the exception reports the original index in slot 1.
            throwWrongIndex(mv, 1);

            mv.visitMaxs(labelCount - 1, labelCount - 2);
            mv.visitEnd();
        }
    }

    // Generates field setter code
    private final class SetFieldValueGenerator extends AdviceAdapter {

        public SetFieldValueGenerator(MethodVisitor mv, int access, String name,
                String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes _ln_setFieldValue(int, Object), with the global index in slot 1 and the new value
         * in slot 2. Because the method is void, all successful paths jump to one shared RETURN at
         * endLabel.
         */
        @Override
        protected void onMethodEnter() {
            // Generate a call to _ln_setFieldValue on the superclass if the
            // field is inherited.
            mv.visitCode();

            Label endLabel = new Label();
            if (inheritedFieldCount > 0) {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);

                Label notInherited = new Label();

                // if (index < inheritedFieldCount)
                mv.visitJumpInsn(Opcodes.IF_ICMPGE, notInherited);
                // Inherited indexes are delegated with the original index and value unchanged,
                // then jump to the common return.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName,
                        "_ln_setFieldValue", "(ILjava/lang/Object;)V", false);
                mv.visitJumpInsn(Opcodes.GOTO, endLabel);

                // else
                mv.visitLabel(notInherited);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);
                mv.visitInsn(Opcodes.ISUB);
            } else {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
            }

            List<FieldDescriptor> fields = classInformation
                    .getFields(enhancedClassName);

            // Lookup switch with one label per field and one default label
            // for out of bounds indexes.
            int labelCount = fields.size();
            Label[] labels = new Label[labelCount];
            int[] cases = new int[labelCount];
            Label defaultLabel = new Label();

            for (int i = 0; i < labelCount; i++) {
                labels[i] = new Label();
                cases[i] = i;
            }

            mv.visitLookupSwitchInsn(defaultLabel, cases, labels);

            for (int i = 0; i < labelCount; i++) {
                final String fieldName = fields.get(i).getName();
                final Type fieldType = fields.get(i).getType();

                mv.visitLabel(labels[i]);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                // Swapped fields are stored through the current transaction's writeSwapData with
                // this, the global index and the value, instead of into the object.
                if (swappedFieldNames.contains(fieldName)) {
                    // Handle datatype swapping field
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "ln/imdb/txn/Transaction", "current",
                            "()Lln/imdb/txn/Transaction;", false);

                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitVarInsn(Opcodes.ALOAD, 2);
                    // The value is only cast to the field's type and never unboxed, because
                    // writeSwapData's descriptor takes a reference.
                    ASMEnhancer.emitCheckCast(mv, fieldType);

                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                            "ln/imdb/txn/Transaction", "writeSwapData",
                            "(Lln/imdb/persistent/DefaultPersistentObject;ILln/base_data/Data;)V",
                            false);
                } else {
                    // Convert the value to the field's type and store it
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 2);

                    // For ordinary fields, the Object is passed through emitCheckCast and
                    // emitUnbox so the value on the stack matches the field descriptor used by
                    // PUTFIELD.
                    ASMEnhancer.emitCheckCast(mv, fieldType);
                    ASMEnhancer.emitUnbox(mv, fieldType);
                    mv.visitFieldInsn(Opcodes.PUTFIELD, enhancedClassName,
                            fieldName, fieldType.getDescriptor());
                }

                // Jump to function end ("return")
                mv.visitJumpInsn(Opcodes.GOTO, endLabel);
            }

            // throw new IllegalStateException("wrong index: " + index);
            mv.visitLabel(defaultLabel);
            throwWrongIndex(mv, 1);

            // return
            mv.visitLabel(endLabel);
            // endLabel is a jump target from every case and from the inherited branch, so it needs
            // its own frame before the RETURN.
            mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            mv.visitInsn(Opcodes.RETURN);

            mv.visitMaxs(3, 3);
            mv.visitEnd();
        }
    }

    private final class GetFieldCountGenerator extends AdviceAdapter {
        public GetFieldCountGenerator(MethodVisitor mv, int access, String name,
                String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes _ln_getFieldCount() as a single constant return. totalFieldCount is fixed in
         * visit and includes inherited fields, not only the own-field MY_FIELD_COUNT.
         */
        @Override
        protected void onMethodEnter() {
            mv.visitCode();

            pushInt(mv, totalFieldCount);
            mv.visitInsn(Opcodes.IRETURN);

            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }
    }

    /**
     * Writes _ln_getFieldName(int), mapping a global index to a field name with the same split as
     * the getter: the superclass answers inherited indexes, and a switch over own positions
     * answers the rest.
     */
    private final class GetFieldNameGenerator extends AdviceAdapter {

        public GetFieldNameGenerator(MethodVisitor mv, int access, String name,
                String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            mv.visitCode();
            // Generate a call to _ln_getFieldName on the superclass if the
            // field is inherited.
            if (inheritedFieldCount > 0) {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);

                Label notInherited = new Label();

                // if (index < inheritedFieldCount)
                mv.visitJumpInsn(Opcodes.IF_ICMPGE, notInherited);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName,
                        "_ln_getFieldName", "(I)Ljava/lang/String;", false);
                mv.visitInsn(Opcodes.ARETURN);

                // else
                mv.visitLabel(notInherited);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);
                mv.visitInsn(Opcodes.ISUB);
            } else {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
            }

            List<FieldDescriptor> fields = classInformation
                    .getFields(enhancedClassName);
            // Lookup switch with one label per field and one default label
            // for out of bounds indexes.
            int labelCount = fields.size();
            Label[] labels = new Label[labelCount];
            int[] cases = new int[labelCount];
            Label defaultLabel = new Label();

            for (int i = 0; i < labelCount; i++) {
                labels[i] = new Label();
                cases[i] = i;
            }

            mv.visitLookupSwitchInsn(defaultLabel, cases, labels);

            for (int i = 0; i < labelCount; i++) {
                mv.visitLabel(labels[i]);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                // Each name is pushed as a string constant, so the name table is fixed when the
                // class is enhanced, in the order returned by getFields.
                mv.visitLdcInsn(fields.get(i).getName());
                mv.visitInsn(Opcodes.ARETURN);
            }

            mv.visitLabel(defaultLabel);
            throwWrongIndex(mv, 1);

            mv.visitMaxs(2, 2);
            mv.visitEnd();
        }
    }

    /**
     * Writes _ln_isSwappedField(int), answering for each global index whether that field is a disc
     * field. Inherited indexes are delegated to the superclass as in the other accessors.
     */
    private final class IsSwappedFieldGenerator extends AdviceAdapter {

        public IsSwappedFieldGenerator(MethodVisitor mv, int access,
                String name, String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            // Generate a call to _ln_isSwappedField on the superclass if the
            // field is inherited.

            mv.visitCode();
            if (inheritedFieldCount > 0) {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);

                Label notInherited = new Label();

                // if (index < inheritedFieldCount)
                mv.visitJumpInsn(Opcodes.IF_ICMPGE, notInherited);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName,
                        "_ln_isSwappedField", "(I)Z", false);
                mv.visitInsn(Opcodes.IRETURN);

                // else
                mv.visitLabel(notInherited);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                pushInt(mv, inheritedFieldCount);
                mv.visitInsn(Opcodes.ISUB);
            } else {
                mv.visitVarInsn(Opcodes.ILOAD, 1);
            }

            List<FieldDescriptor> fields = classInformation
                    .getFields(enhancedClassName);

            // Lookup switch with one label per field and one default label
            // for out of bounds indexes.
            int labelCount = fields.size();
            Label[] labels = new Label[labelCount];
            int[] cases = new int[labelCount];
            Label defaultLabel = new Label();

            for (int i = 0; i < labelCount; i++) {
                labels[i] = new Label();
                cases[i] = i;
            }

            mv.visitLookupSwitchInsn(defaultLabel, cases, labels);

            for (int i = 0; i < labelCount; i++) {
                mv.visitLabel(labels[i]);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                // isDiscField is evaluated now, during enhancement, and written as the constant 1
                // or 0. This is the same test that filled swappedFieldNames in visit.
                mv.visitInsn(fields.get(i).isDiscField(classInformation)
                        ? Opcodes.ICONST_1
                        : Opcodes.ICONST_0);
                mv.visitInsn(Opcodes.IRETURN);
            }

            // throw new IllegalStateException("wrong index: " + index);
            mv.visitLabel(defaultLabel);
            throwWrongIndex(mv, 1);

            mv.visitMaxs(3, 3);
            mv.visitEnd();
        }
    }

    // Generates a constructor taking a LogConstructorElement that delegates to
    // the superclass constructor with the same argument.
    private final class ConstructorGenerator extends AdviceAdapter {
        public ConstructorGenerator(MethodVisitor mv, int access, String name,
                String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Emits the body from visitCode instead of onMethodEnter, because AdviceAdapter treats a
         * method named <init> as a constructor and delays onMethodEnter until it meets a
         * superclass constructor call.
         */
        @Override
        public void visitCode() {
            mv.visitCode();
            // super(arg0);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            // Passes the single LogConstructorElement argument from slot 1 to the superclass
            // constructor with the same descriptor. It uses superClassName from visit, which may
            // be DefaultPersistentObject, and initialises no fields itself.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName, "<init>",
                    "(Lln/imdb/persistent/LogConstructorElement;)V", false);

            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(2, 2); // local variables: this, LogConstructorElement
            mv.visitEnd();
            super.visitCode();
        }
    }

    // Generates a transaction aware field getter code.
    private final class TxnGetFieldValueGenerator extends AdviceAdapter {
        public TxnGetFieldValueGenerator(MethodVisitor mv, int access,
                String name, String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes the private _txn_getFieldValue(int, Transaction), with a local field position in
         * slot 1 and the transaction in slot 2.
         */
        @Override
        protected void onMethodEnter() {
            // Generate code that forwards the getting to the change manager.

            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 2);

            // Asks this object for the change manager belonging to the given transaction. The
            // returned manager stays on the stack as the receiver of getFieldValue.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, enhancedClassName,
                    "_ln_getChangeManager",
                    "(Lln/imdb/txn/Transaction;)Lln/imdb/persistent/DefaultPersistentObjectChangeManager;",
                    false);

            // call txnManager.getFieldValue(this, fieldIndex, trans);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Converts the local position back to a global index by adding inheritedFieldCount.
            // With 3 inherited fields, local 1 becomes 4, the same index _ln_getFieldValue uses
            // for that field.
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            pushInt(mv, inheritedFieldCount);
            mv.visitInsn(Opcodes.IADD);

            mv.visitVarInsn(Opcodes.ALOAD, 2);

            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "ln/imdb/persistent/DefaultPersistentObjectChangeManager",
                    "getFieldValue",
                    "(Lln/imdb/persistent/DefaultPersistentObject;ILln/imdb/txn/Transaction;)Ljava/lang/Object;",
                    false);

            // return field
            mv.visitInsn(Opcodes.ARETURN);

            mv.visitMaxs(4, 3); // local vars: field index (int), txn ref (obj)
            mv.visitEnd();
        }
    }

    // Generates a transaction aware field setter code.
    private final class TxnSetFieldValueGenerator extends AdviceAdapter {
        public TxnSetFieldValueGenerator(MethodVisitor mv, int access,
                String name, String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes the private _txn_setFieldValue(Object, int, Transaction). The argument order
         * differs from the getter: the value is in slot 1, the local position in slot 2 and the
         * transaction in slot 3.
         */
        @Override
        protected void onMethodEnter() {
            // Generate code that forwards the setting to the change manager.

            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 3);

            // The change manager is fetched for the transaction in slot 3 and remains on the stack
            // as the receiver of setFieldValue.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, enhancedClassName,
                    "_ln_getChangeManager",
                    "(Lln/imdb/txn/Transaction;)Lln/imdb/persistent/DefaultPersistentObjectChangeManager;",
                    false);

            // call txnManager.setFieldValue(this, fieldIndex, newValue, trans);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Adds inheritedFieldCount to the local position, exactly as the transactional getter
            // does, so both use the same global index for a field.
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            pushInt(mv, inheritedFieldCount);
            mv.visitInsn(Opcodes.IADD);

            // The value is pushed after the index to match setFieldValue's order of object, index,
            // value and transaction.
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            mv.visitVarInsn(Opcodes.ALOAD, 3);

            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "ln/imdb/persistent/DefaultPersistentObjectChangeManager",
                    "setFieldValue",
                    "(Lln/imdb/persistent/DefaultPersistentObject;ILjava/lang/Object;Lln/imdb/txn/Transaction;)V",
                    false);

            mv.visitInsn(Opcodes.RETURN);

            mv.visitMaxs(5, 4); // local vars: field index (int), val (obj),
                                // trans (obj)
            mv.visitEnd();
        }
    }

    // Generates code to get a data field from the transaction or the swap
    // manager.
    private final class SwapGetFieldValueGenerator extends AdviceAdapter {
        public SwapGetFieldValueGenerator(MethodVisitor mv, int access,
                String name, String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes the private _swap_getFieldValue(int, Transaction). The transaction in slot 2 is
         * pushed first as the receiver of readSwapData.
         */
        @Override
        protected void onMethodEnter() {
            // Generate code that forwards the getting of swap data to the
            // given transaction.

            mv.visitCode();

            mv.visitVarInsn(Opcodes.ALOAD, 2); // txn

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            // Unlike the transactional variants, the offset is taken at run time from the
            // superclass's _ln_getFieldCount through INVOKESPECIAL rather than from the
            // inheritedFieldCount constant. Local position 1 with a superclass returning 3 gives
            // index 4.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName,
                    "_ln_getFieldCount", "()I", false);
            mv.visitInsn(Opcodes.IADD);

            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "ln/imdb/txn/Transaction", "readSwapData",
                    "(Lln/imdb/persistent/DefaultPersistentObject;I)Lln/base_data/Data;",
                    false);

            mv.visitInsn(Opcodes.ARETURN);
            mv.visitMaxs(4, 3);
            mv.visitEnd();
        }
    }

    // Generates code to set a data field to the transaction or the swap
    // manager.
    private final class SwapSetFieldValueGenerator extends AdviceAdapter {
        public SwapSetFieldValueGenerator(MethodVisitor mv, int access,
                String name, String desc) {
            super(API_VERSION, mv, access, name, desc);
        }

        /**
         * Writes the private _swap_setFieldValue(Object, int, Transaction), with the same slot
         * layout as _txn_setFieldValue: value in 1, local position in 2, transaction in 3, which
         * is pushed first as receiver.
         */
        @Override
        protected void onMethodEnter() {
            // Generate code that forwards the setting of swap data to the
            // given transaction.

            mv.visitCode();

            mv.visitVarInsn(Opcodes.ALOAD, 3);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // The index is offset by the superclass's run-time _ln_getFieldCount, the same way as
            // in _swap_getFieldValue, so both resolve a field to one index.
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName,
                    "_ln_getFieldCount", "()I", false);
            mv.visitInsn(Opcodes.IADD);

            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // The Object argument is cast to Data, the type writeSwapData's descriptor requires,
            // just before the call consumes the transaction, this, index and value.
            ASMEnhancer.emitCheckCast(mv, Type.getObjectType("ln/base_data/Data"));

            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "ln/imdb/txn/Transaction", "writeSwapData",
                    "(Lln/imdb/persistent/DefaultPersistentObject;ILln/base_data/Data;)V",
                    false);

            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(4, 4);
            mv.visitEnd();
        }
    }
}
