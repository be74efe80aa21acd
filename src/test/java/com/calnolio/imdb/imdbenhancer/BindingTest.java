/*
 * Tests the binding phase of ASMEnhancer from start to finish. Each test compiles source snippets
 * into a temporary folder, runs the enhancer on it, and inspects the written copies as ASM tree
 * nodes; the first test also loads them. The assertions fix which definitions get a copy, how
 * references are renamed, and which members and interfaces a copy gains.
 */
package com.calnolio.imdb.imdbenhancer;

import static com.calnolio.imdb.imdbenhancer.Sources.compile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.imdb.imdbenhancer.ASM.ASMEnhancer;
import com.calnolio.imdb.imdbenhancer.status.JavaStatusUpdater;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

class BindingTest {

    private static final String DEFINITIONS = "ln/base_collection/";
    private static final String COPIES = "ln/imdb_binding/collection/";

    @Test
    void copiesTheBindingDefinitionsThatArePersistent(@TempDir Path dir) throws Exception {
        compile(dir,
                "package ln.base_collection; public interface Shape { int area(); class Helper { } }",
                "package ln.base_collection; public enum Color { RED }",
                "package ln.base_collection; public class Box implements Shape {"
                        + " private Color color; private Shape inner; private Box next; private Manual manual;"
                        + " public int area() { return next == null ? 1 : 1 + next.area(); } }",
                "package ln.base_collection; public class BigBox extends Box { public int area() { return 2; } }",
                "package ln.base_collection; @IMDBOption(ignore = true) public class Ignored { }",
                "package ln.base_collection; @IMDBOption(createdManually = true) public class Manual { }",
                "package ln.base_collection; @IMDBOption(makePersistent = false) public class Plain { private Box box; }",
                "package ln.base_collection.deprecated; public class Old { }");
        new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false));

        // Only BigBox, Box and Plain are copied. The interface Shape with its nested Helper, the
        // enum Color, the ignored Ignored and the createdManually Manual get no copy.
        assertEquals(new TreeSet<>(List.of("BigBox.class", "Box.class", "Plain.class")), copies(dir));
        ClassNode box = read(dir, COPIES + "Box");
        Map<String, FieldNode> fields = box.fields.stream().collect(Collectors.toMap(f -> f.name, Function.identity()));
        // References to the enum and the interface keep their definition names. The reference to
        // Box is renamed to its copy, and Manual is renamed even though no copy of it is written.
        assertEquals("L" + DEFINITIONS + "Color;", fields.get("color").desc);
        assertEquals("L" + DEFINITIONS + "Shape;", fields.get("inner").desc);
        assertEquals("L" + COPIES + "Box;", fields.get("next").desc);
        assertEquals("L" + COPIES + "Manual;", fields.get("manual").desc);
        // The copy keeps the definition's interface and gains SingleReferencedPersistentObject
        // after it.
        assertEquals(List.of(DEFINITIONS + "Shape", "ln/imdb/persistent/SingleReferencedPersistentObject"), box.interfaces);
        // The added owner field is transient and carries an invisible, not runtime-visible,
        // Transient annotation.
        FieldNode owner = fields.get("owner");
        assertTrue((owner.access & Opcodes.ACC_TRANSIENT) != 0);
        assertEquals("Lln/imdb/snapshot/api/Transient;", owner.invisibleAnnotations.get(0).desc);
        ClassNode bigBox = read(dir, COPIES + "BigBox");
        // The superclass is renamed to the copy of Box, and BigBox gains the persistent interface
        // as well.
        assertEquals(COPIES + "Box", bigBox.superName);
        assertTrue(bigBox.interfaces.contains("ln/imdb/persistent/SingleReferencedPersistentObject"));
        // With makePersistent = false, Plain's field is still renamed, but the copy gains no
        // interface and no owner field, so it keeps its one field.
        ClassNode plain = read(dir, COPIES + "Plain");
        assertEquals("L" + COPIES + "Box;", plain.fields.get(0).desc);
        assertTrue(plain.interfaces.isEmpty());
        assertEquals(1, plain.fields.size());

        // Loading shows that the copies work: the owner accessors return the object that was set,
        // and area returns BigBox's own 2.
        try (URLClassLoader loader = Sources.load(dir)) {
            Object bigBoxCopy = loader.loadClass("ln.imdb_binding.collection.BigBox").getConstructor().newInstance();
            PersistentObject someOwner = new PersistentObject() { };
            ((SingleReferencedPersistentObject) bigBoxCopy).setOwner(someOwner);
            assertSame(someOwner, ((SingleReferencedPersistentObject) bigBoxCopy).getOwner());
            assertEquals(2, Sources.call(bigBoxCopy, "area"));
            loader.loadClass("ln.imdb_binding.collection.Plain").getConstructor().newInstance();
        }
    }

    @Test
    void optionsAreInheritedThroughInterfacesAndSuperclasses(@TempDir Path dir) throws Exception {
        compile(dir,
                "package ln.base_collection; @IMDBOption(ignore = true) public interface Hidden { }",
                "package ln.base_collection; public class ByInterface implements Hidden { }",
                "package ln.base_collection; @IMDBOption(makePersistent = false) public class Base { }",
                "package ln.base_collection; public class BySuperclass extends Base { }",
                "@IMDBOption(ignore = true) package ln.base_collection;");
        new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false));

        // ByInterface gets no copy because the ignore option reaches it through Hidden. The
        // package-level ignore keeps neither Base nor BySuperclass from being copied.
        assertEquals(new TreeSet<>(List.of("Base.class", "BySuperclass.class")), copies(dir));
        // BySuperclass inherits makePersistent = false from Base, so its copy lacks the persistent
        // interface.
        assertFalse(read(dir, COPIES + "BySuperclass").interfaces.contains("ln/imdb/persistent/SingleReferencedPersistentObject"));
    }

    /**
     * Returns the names of the entries directly inside the copies folder.
     */
    private static TreeSet<String> copies(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve(COPIES))) {
            return files.map(f -> f.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Reads with no flags, so nothing in the class file is skipped.
     */
    private static ClassNode read(Path dir, String internalName) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(dir.resolve(internalName + ".class"))).accept(node, 0);
        return node;
    }
}
