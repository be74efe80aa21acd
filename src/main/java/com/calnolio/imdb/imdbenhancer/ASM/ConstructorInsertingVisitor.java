/*
 * Gives a class a public synthetic constructor taking an InstanceConstructorElement when it does
 * not already declare one with exactly that descriptor. Calls to visit and visitMethod record the
 * class name, the superclass and whether the constructor exists. visitEnd then emits the new
 * constructor before passing the end event on. The new constructor calls Object's no-arg
 * constructor if the superclass is Object. Otherwise it chains to the superclass constructor with
 * the same descriptor, so that superclass must declare one for the call to resolve. isChanged
 * reports whether a constructor was inserted.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer._log.LoggerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class ConstructorInsertingVisitor extends ClassVisitor {

  public static final String OBJECT_GRAPH_CTOR_ARG = "ln/imdb/snapshot/api/InstanceConstructorElement";
  private static final String CONSTRUCTOR_NAME = "<init>";
  /**
   * Evaluates to "(Lln/imdb/snapshot/api/InstanceConstructorElement;)V", a void constructor with
   * one reference parameter.
   */
  private static final String CONSTRUCTOR_DESCRIPTOR = "(L" + OBJECT_GRAPH_CTOR_ARG + ";)V";
  private String superClassName = "";
  private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
  private String className = "";

  private boolean hasConstructor = false;

  ConstructorInsertingVisitor(ClassVisitor cv) {
    super(Opcodes.ASM9, cv);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    // Only an exact name and descriptor match counts, so a class with only a no-arg constructor
    // still gets the new one. Once set, the flag stays true for the rest of the class.
    this.hasConstructor =
        hasConstructor
            || (name.equals(CONSTRUCTOR_NAME) && desc.equals(CONSTRUCTOR_DESCRIPTOR));
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {

    this.superClassName = superName;
    this.className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitEnd() {
    // Runs after all methods were visited, because only then is hasConstructor final; the method
    // is added before the wrapped visitor's visitEnd.
    if (!hasConstructor) {
      logger.log(Level.INFO, "Inserting CTOR for class: " + this.className);
      insertConstructor();
    }

    super.visitEnd();
  }

  public boolean isChanged() {
    // Meaningful only after visitEnd, since hasConstructor can still flip during method visiting.
    return !hasConstructor;
  }

  private void insertConstructor() {
    // Written to cv directly, so this visitor's own visitMethod override does not see it and the
    // constructor flag is not updated by the inserted method.
    MethodVisitor methodVisitor =
        cv.visitMethod(
            Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC,
            CONSTRUCTOR_NAME,
            CONSTRUCTOR_DESCRIPTOR,
            null,
            null);
    methodVisitor.visitCode();
    if (isObjectClass(superClassName)) {
      logger.log(Level.INFO, "adding Object-CTOR");
      emitObjectConstructor(methodVisitor);
    } else {
      logger.log(Level.INFO, "adding CTOR with call to successor");
      emitSuperConstructorCall(methodVisitor);
    }
    methodVisitor.visitEnd();
  }

  private void emitSuperConstructorCall(MethodVisitor methodVisitor) {
    // CODE:
    // SUPER.<INIT>(CONSTRUCTORELEMENT)
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    // Local 1 is the InstanceConstructorElement argument, passed unchanged to the superclass
    // constructor.
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESPECIAL,
        superClassName,
        CONSTRUCTOR_NAME,
        CONSTRUCTOR_DESCRIPTOR,
        false);
    methodVisitor.visitInsn(Opcodes.RETURN);

    // we set max stack to 2 (0 = this, 1 = ObjectGraphParam)
    methodVisitor.visitMaxs(2, 2);
  }

  private void emitObjectConstructor(MethodVisitor methodVisitor) {
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);

    // call for the default Object Ctor
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESPECIAL, Type.getInternalName(Object.class), CONSTRUCTOR_NAME, "()V", false);

    methodVisitor.visitInsn(Opcodes.RETURN);

    // max stack 1 (this), max locals 2 (0 = this, 1 = ObjectGraphParam)
    methodVisitor.visitMaxs(1, 2);
  }

  private boolean isObjectClass(String superClassName) {
    return superClassName.equals(Type.getInternalName(Object.class));
  }
}
