/*
 * Makes classes implement the DefaultObjectGraphMember interface by appending it to the interface
 * list given to visit. Classes that already list it directly, and the ObjectGraphMember and
 * DefaultObjectGraphMember types themselves, pass through unchanged. isChanged reports whether the
 * list was extended.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.Arrays;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class DefaultObjectGraphMemberVisitor extends ClassVisitor {

  private static final String OBJECT_GRAPH_MEMBER_NAME = "ln/imdb/snapshot/api/ObjectGraphMember";

  private static final String DEFAULT_OBJECT_GRAPH_MEMBER_NAME =
      "ln/imdb/snapshot/api/DefaultObjectGraphMember";

  private boolean changed = false;

  DefaultObjectGraphMemberVisitor(ClassVisitor cv) {
    super(Opcodes.ASM9, cv);
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {

    // Only directly declared interfaces are checked, so a class that inherits the interface
    // through its superclass still gets it appended.
    if (Arrays.asList(interfaces).contains(DEFAULT_OBJECT_GRAPH_MEMBER_NAME)
        || name.equals(OBJECT_GRAPH_MEMBER_NAME)
        || name.equals(DEFAULT_OBJECT_GRAPH_MEMBER_NAME)) {

      super.visit(version, access, name, signature, superName, interfaces);
    } else {

      changed = true;
      // For example, interfaces [A, B] become [A, B, DefaultObjectGraphMember], keeping the
      // existing order.
      String[] interfacesWithDefaultMember = Arrays.copyOf(interfaces, interfaces.length + 1);
      interfacesWithDefaultMember[interfaces.length] = DEFAULT_OBJECT_GRAPH_MEMBER_NAME;
      super.visit(version, access, name, signature, superName, interfacesWithDefaultMember);
    }
  }

  public boolean isChanged() {
    return changed;
  }
}
