/*
 * Rewrites direct field reads and writes in persistent classes into calls to transactional
 * accessor methods. For each method, visitMethod asks fieldInformationVisitor whether the method
 * reads non-final fields or uses disc fields, so that visitor must already hold data for this
 * class. If either answer is yes, the wrapping method visitor stores Transaction.current() in a
 * new local at method entry. Each qualifying GETFIELD or PUTFIELD is then replaced by a call to a
 * _txn_ or _swap_ accessor. Constructors additionally redirect Object constructor calls to
 * DefaultPersistentObject and may call handleDomainID before each return.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer.FieldDescriptor;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Rewrites field accesses of persistent classes into calls of the transactional field accessors
 */
final class FieldAccessClassVisitor extends ClassVisitor {

  private final ASMFieldInformationVisitor fieldInformationVisitor;
  private final ClassInformation classInformation;
  private String className;
  private boolean isAbstract;


  FieldAccessClassVisitor(
      ClassVisitor cv,
      ASMFieldInformationVisitor fieldInformationVisitor,
      ClassInformation classInformation) {
    super(Opcodes.ASM9, cv);
    this.fieldInformationVisitor = fieldInformationVisitor;
    this.classInformation = classInformation;
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    this.className = name;
    // Needed later so handleDomainID is not injected into constructors of abstract classes.
    this.isAbstract = (access & Opcodes.ACC_ABSTRACT) > 0;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String methodName, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
    // These two flags decide whether the method gets a transaction local; a rewritten access
    // without one fails in emitTransactionalFieldAccess.
    boolean txnRead = fieldInformationVisitor.accessesNonFinalField(className, methodName, desc);
    boolean txnWrite = fieldInformationVisitor.usesDiscField(className, methodName, desc);

    // Name matching alone picks the constructor visitor; the descriptor does not matter.
    if (isConstructor(methodName)) {
      return new ConstructorMethodVisitor(methodName, access, mv, desc, txnRead, txnWrite);
    }
    return new TransactionMethodVisitor(methodName, access, mv, desc, txnRead, txnWrite);
  }

  private boolean isConstructor(String methodName) {
    return methodName.equals("<init>");
  }

  /**
   * Recomputed for every visited method from classInformation; the names select the _swap_
   * accessors instead of the _txn_ ones.
   */
  private Set<String> getDiscFieldNames() {
    final Set<String> ret = new HashSet<>();
    for (FieldDescriptor f : classInformation.getFields(className)) {
      if (f.isDiscField(classInformation)) {
        ret.add(f.getName());
      }
    }
    return ret;
  }

  private class TransactionMethodVisitor extends LocalVariablesSorter {
    final Set<String> discFieldNames;
    private final boolean txnRead;
    private final boolean txnWrite;
    /**
     * -1 means no transaction local was allocated for this method.
     */
    private int transactionLocal = -1;
    final String methodName;

    TransactionMethodVisitor(
        String methodName,
        int access,
        MethodVisitor mv,
        String desc,
        boolean transactionalRead,
        boolean transactionalWrite) {
      super(Opcodes.ASM9, access, desc, mv);
      this.methodName = methodName;
      this.txnRead = transactionalRead;
      this.txnWrite = transactionalWrite;
      this.discFieldNames = getDiscFieldNames();
    }

    @Override
    public void visitCode() {
      if (this.txnRead || this.txnWrite) { // need access to transaction
        // newLocal returns an index already remapped by LocalVariablesSorter, so it is used with
        // mv directly in later loads.
        transactionLocal = newLocal(Type.getType("Lln/imdb/txn/Transaction;"));

        mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            "ln/imdb/txn/Transaction",
            "current",
            "()Lln/imdb/txn/Transaction;",
            false);
        mv.visitVarInsn(Opcodes.ASTORE, transactionLocal);
      }
      super.visitCode();
    }

    @Override
    public void visitFieldInsn(int opCode, String owner, String name, String desc) {

      // Accesses stay untouched unless the owner is persistent, is the class being enhanced, and
      // the field qualifies under doExchangeFieldAccess.
      if (!classInformation.isPersistentClass(owner)) {
        mv.visitFieldInsn(opCode, owner, name, desc);
        return;
      }

      if (!AbstractEnhancer.isSameClass(className, owner)) {
        mv.visitFieldInsn(opCode, owner, name, desc);
        return;
      }

      if (!doExchangeFieldAccess(owner, name)) {
        mv.visitFieldInsn(opCode, owner, name, desc);
        return;
      }

      // If classInformation has no descriptor for the field, the original instruction is kept
      // because there is no type to cast, box or unbox with.
      final Optional<FieldDescriptor> field = classInformation.getField(owner, name);
      if (field.isPresent()) {
        emitTransactionalFieldAccess(owner, opCode, name, field.get().getType());
      } else {
        mv.visitFieldInsn(opCode, owner, name, desc);
      }
    }

    /**
     * Non-final fields are always exchanged; final fields only when they are disc fields.
     */
    protected boolean doExchangeFieldAccess(String owner, String name) {

      if (!fieldInformationVisitor.isFinalField(owner, name)) {
        return true;
      }
      if (discFieldNames.contains(name)) {
        return true;
      }
      return false;
    }

    private void emitTransactionalFieldAccess(String owner, int opcode, String name, Type type) {
      if (transactionLocal < 0) {
        throw new IllegalStateException(
            "can't access transaction for field " + name + " in " + className + "." + methodName);
      }
      String accessorName;
      // Stack before is [obj]; after pushing the field's int constant and the transaction it is
      // [obj, int, txn], and the accessor returns Object.
      if (opcode == Opcodes.GETFIELD) {
        accessorName = discFieldNames.contains(name) ? "_swap_getFieldValue" : "_txn_getFieldValue";
        // The int identifying the field is read from a static field on the owner whose name comes
        // from AbstractEnhancer.toConstantInt(name).
        this.mv.visitFieldInsn(Opcodes.GETSTATIC, owner, AbstractEnhancer.toConstantInt(name), "I");
        this.mv.visitVarInsn(Opcodes.ALOAD, transactionLocal);
        this.mv.visitMethodInsn(
            owner.equals(className) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL,
            owner,
            accessorName,
            "(ILln/imdb/txn/Transaction;)" + Type.getDescriptor(Object.class),
            false);
        // Casts the Object result to the field type and unboxes primitives, so the stack matches
        // what the original GETFIELD left.
        ASMEnhancer.emitCheckCast(mv, type);
        ASMEnhancer.emitUnbox(mv, type);
      } else if (opcode == Opcodes.PUTFIELD) {
        accessorName = discFieldNames.contains(name) ? "_swap_setFieldValue" : "_txn_setFieldValue";
        // Stack [obj, value] becomes [obj, boxedValue, int, txn], matching the (Object, int,
        // Transaction) void descriptor.
        ASMEnhancer.emitBox(mv, type);
        this.mv.visitFieldInsn(Opcodes.GETSTATIC, owner, AbstractEnhancer.toConstantInt(name), "I");
        this.mv.visitVarInsn(Opcodes.ALOAD, transactionLocal);
        this.mv.visitMethodInsn(
            owner.equals(className) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL,
            owner,
            accessorName,
            "(" + Type.getDescriptor(Object.class) + "ILln/imdb/txn/Transaction;)V",
            false);
      } else {
        // GETSTATIC or PUTSTATIC on a qualifying field reaches this branch and throws.
        throw new RuntimeException("snh: unknown opCode:" + opcode);
      }
    }
  }

  /**
   * Handles constructors, adding two changes on top of the field access rewriting.
   */
  private class ConstructorMethodVisitor extends TransactionMethodVisitor {

    ConstructorMethodVisitor(
        String methodName,
        int access,
        MethodVisitor mv,
        String desc,
        boolean transactionalRead,
        boolean transactionalWrite) {
      super(methodName, access, mv, desc, transactionalRead, transactionalWrite);
    }

    @Override
    public void visitMethodInsn(int opCode, String owner, String name, String desc, boolean itf) {
      // Any constructor call whose owner is Object, inside a persistent class's constructor, is
      // retargeted to DefaultPersistentObject with the same descriptor.
      if (isConstructor(name)) {
        if (classInformation.isPersistentClass(className)) {
          if (owner.equals(Type.getInternalName(Object.class))) {
            owner = "ln/imdb/persistent/DefaultPersistentObject";
          }
        }
      }
      super.visitMethodInsn(opCode, owner, name, desc, itf);
    }

    @Override
    public void visitInsn(int opcode) {

      // The call is injected before every RETURN, so a constructor with several return paths runs
      // handleDomainID on each of them.
      if (Opcodes.RETURN == opcode) {

        if (classInformation.isDomainIdentifiableClass(className) && !isAbstract) {
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, "handleDomainID", "()V", false);
        }
      }
      super.visitInsn(opcode);
    }
  }
}
