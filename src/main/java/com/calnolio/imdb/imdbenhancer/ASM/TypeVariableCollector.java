package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * extracts the type variables from a generic type signature
 *
 * <p>the returned map hold the type variables as keys
 */
final class TypeVariableCollector extends SignatureVisitor {

  /**
   * A null signature yields an empty map. Otherwise the map is mutable and owned by the caller.
   */
  static Map<String, String> parseTypeVariables(String signature) {
    if (signature == null) {
      return Collections.emptyMap();
    }
    final TypeVariableCollector v = new TypeVariableCollector();
    new SignatureReader(signature).accept(v);
    return v.typeVariableBindings;
  }

  private final Map<String, String> typeVariableBindings = new HashMap<>();
  private String pendingName;

  private TypeVariableCollector() {
    super(Opcodes.ASM9);
  }

  /**
   * Binds the pending variable to the first class type that follows, then clears it. For example
   * "<T:Ljava/util/List<Ljava/lang/String;>;>" gives T -> java/util/List; String is ignored.
   */
  @Override
  public void visitClassType(String name) {
    if (pendingName != null) {
      typeVariableBindings.put(pendingName, name);
      pendingName = null;
    }
    super.visitClassType(name);
  }

  /**
   * A variable that is only used, not declared here, is known but binds to no class type, so the
   * class type that follows it stays unbound. For example "(TT;Ljava/lang/String;)V" gives T -> null.
   */
  @Override
  public void visitTypeVariable(String name) {
    typeVariableBindings.putIfAbsent(name, null);
    super.visitTypeVariable(name);
  }

  @Override
  public void visitFormalTypeParameter(String name) {
    registerTypeVariable(name);
    super.visitFormalTypeParameter(name);
  }

  /**
   * Variables already in the map are left as they are. A new one starts as null until a class type
   * binds it.
   */
  private void registerTypeVariable(String name) {
    if (!typeVariableBindings.containsKey(name)) {
      pendingName = name;
      typeVariableBindings.put(pendingName, null);
    }
  }
}
