/*
 * Checks whether every class type named in a generic signature passes a predicate. The static
 * entry point parses the signature with ASM's SignatureReader, which calls visitClassType for each
 * class type it meets, and then returns the flag collected on the single-use visitor.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * inspects a generic type signature and checks, if all ClassTypes it contains match the given
 * predicate
 */
final class ClassTypeMatchVisitor extends SignatureVisitor {

  static boolean allClassTypesMatch(String signature, Predicate<Type> classTypePredicate){
    final ClassTypeMatchVisitor v = new ClassTypeMatchVisitor(classTypePredicate);
    new SignatureReader(signature).accept(v);
    return v.allClassTypesMatch;
  }

  /**
   * Starts true and is only ever set to false, so a signature with no class types yields true and
   * one failing type decides the result.
   */
  private boolean allClassTypesMatch = true;
  private final Predicate<Type> classTypePredicate;

  private ClassTypeMatchVisitor(Predicate<Type> classTypePredicate) {
    super(Opcodes.ASM9);
    this.classTypePredicate = classTypePredicate;
  }

  @Override
  public void visitClassType(String name) {
    final Type type = Type.getObjectType(name);
    // Later class types are still visited after a failure, but they cannot turn the flag back to
    // true.
    if (! classTypePredicate.test(type)){
      allClassTypesMatch = false;
    }
    super.visitClassType(name);
  }
}
