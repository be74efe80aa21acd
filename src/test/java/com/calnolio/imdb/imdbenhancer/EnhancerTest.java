/*
 * Compiles small source strings into a temporary folder, runs the enhancer over that folder, and
 * then loads the rewritten classes in a fresh loader. Reflection then checks that they still
 * behave like their sources while gaining the expected superclass, interfaces and constructors. A
 * second pass over the already enhanced folder must leave the bytes unchanged. A parameterized
 * test checks that enhancement fails with a message naming the rule the bad class breaks. Sources
 * supplies the compile, load and reflective-call helpers used throughout.
 */
package com.calnolio.imdb.imdbenhancer;

import static com.calnolio.imdb.imdbenhancer.Sources.call;
import static com.calnolio.imdb.imdbenhancer.Sources.compile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.imdb.imdbenhancer.ASM.ASMEnhancer;
import com.calnolio.imdb.imdbenhancer.status.JavaStatusUpdater;

import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EnhancerTest {

    /**
     * Persistent class with a final field, a self reference, a method that builds a subclass and
     * an inner class that reads the outer fields. The run therefore covers field reads and writes
     * from its own methods, from Card and through Employee.
     */
    private static final String PERSON = "package calnolio.t; @ln.imdb.Persistent public class Person {"
            + " private String name; private int age; private Person friend; private final long id;"
            + " public Person(String name, int age) { this.name = name; this.age = age; this.id = 7; }"
            + " public String getName() { return name; } public int getAge() { return age; }"
            + " public void setAge(int age) { this.age = age; } public long getId() { return id; }"
            + " public Person getFriend() { return friend; } public void setFriend(Person friend) { this.friend = friend; }"
            + " public Person pick(boolean employee) { return employee ? new Employee(name, age, 1.5) : this; }"
            + " public Card card() { return new Card(); }"
            + " public class Card { public String text() { return name + \" \" + age; } } }";

    /**
     * Carries no annotation of its own and only inherits its role from Person; its own field
     * salary comes after the four inherited ones in the field indexes checked below.
     */
    private static final String EMPLOYEE = "package calnolio.t; public class Employee extends Person {"
            + " private double salary;"
            + " public Employee(String name, int age, double salary) { super(name, age); this.salary = salary; }"
            + " public double getSalary() { return salary; } public void raise(double by) { salary += by; } }";

    /**
     * Object graph class with a final field; the run expects it to lose final and to gain a
     * constructor taking an InstanceConstructorElement.
     */
    private static final String TEAM = "package calnolio.t; @ln.imdb.snapshot.api.ObjectGraph public class Team {"
            + " private final String title; public Team(String title) { this.title = title; }"
            + " public String getTitle() { return title; } }";

    /**
     * Already implements DefaultObjectGraphMember and declares no constructor, so it checks that
     * the extra constructor is still added in that case.
     */
    private static final String MEMBER = "package calnolio.t; @ln.imdb.snapshot.api.ObjectGraph"
            + " public class Member implements ln.imdb.snapshot.api.DefaultObjectGraphMember { }";

    /**
     * Has no annotation and no interface of interest; it must still load and run unchanged after
     * enhancement.
     */
    private static final String PLAIN = "package calnolio.t; public class Plain {"
            + " public static int twice(int x) { return 2 * x; } }";

    /**
     * Marker interface that SHAPE, CIRCLE and the last failing cases implement; it is compiled
     * alongside them so they resolve.
     */
    private static final String BEAMABLE = "package com.calnolio.base.scotty; public interface DeeplyImmutableBeamable { }";

    /**
     * Abstract implementer holding a final enum field, the kind of field the checks accept while
     * they reject the StringBuilder fields in the failing cases.
     */
    private static final String SHAPE = "package calnolio.t;"
            + " public abstract class Shape implements com.calnolio.base.scotty.DeeplyImmutableBeamable {"
            + " enum Kind { ROUND } private final Kind kind = Kind.ROUND; public String kind() { return kind.name(); } }";

    /**
     * Generic interface whose final field in Circle must be accepted, unlike the java.util.List of
     * StringBuilder rejected below.
     */
    private static final String ILIST = "package com.calnolio.base.collection.list; public interface IList<E> { }";

    private static final String CIRCLE = "package calnolio.t; public final class Circle extends Shape {"
            + " private final com.calnolio.base.collection.list.IList<String> names = null; private final double r; public Circle(double r) { this.r = r; } public double getR() { return r; } }";

    @Test
    void enhancesTheClassesOfAFolderThatThenLoadAndRun(@TempDir Path dir) throws Exception {
        // All nine sources go into one compile so that Employee, Circle and the rest resolve their
        // supertypes against each other.
        compile(dir, PERSON, EMPLOYEE, TEAM, MEMBER, PLAIN, BEAMABLE, SHAPE, ILIST, CIRCLE);
        new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false));
        runEnhanced(dir);

        Path person = dir.resolve("calnolio/t/Person.class");
        byte[] enhanced = Files.readAllBytes(person);
        // Enhancing again must change nothing: Person.class is compared byte for byte, and the
        // classes must still run after the second pass.
        new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false));
        assertArrayEquals(enhanced, Files.readAllBytes(person));
        runEnhanced(dir);
    }

    /**
     * Opens a new loader on every call, so the second run sees the files rewritten by the second
     * pass rather than classes cached by the first; the try block closes the loader afterwards.
     */
    private static void runEnhanced(Path dir) throws Exception {
        try (URLClassLoader loader = Sources.load(dir)) {
            Class<?> personClass = loader.loadClass("calnolio.t.Person");
            // Person's source declares no superclass, so this shows the enhancer rewrote it.
            assertEquals(DefaultPersistentObject.class, personClass.getSuperclass());
            Object ada = personClass.getConstructor(String.class, int.class).newInstance("Ada", 36);
            call(ada, "setAge", 37);
            assertEquals(37, call(ada, "getAge"));
            assertEquals("Ada", call(ada, "getName"));
            // id is final and written only in the constructor, so 7 shows that the constructor's
            // write survives enhancement.
            assertEquals(7L, call(ada, "getId"));
            // card() builds the inner class, whose text() reads the outer name and age after
            // setAge changed age from 36 to 37.
            assertEquals("Ada 37", call(call(ada, "card"), "text"));

            // pick(true) constructs an Employee from inside Person's code, with a starting salary
            // of 1.5.
            Object employee = call(ada, "pick", true);
            assertEquals("calnolio.t.Employee", employee.getClass().getName());
            call(ada, "setFriend", employee);
            assertSame(employee, call(ada, "getFriend"));
            // raise adds 1.0 to the starting 1.5, giving 2.5.
            call(employee, "raise", 1.0);
            assertEquals(2.5, call(employee, "getSalary"));
            // the inherited fields come first: name, age, friend, id, then salary
            assertEquals(37, ((DefaultPersistentObject) employee)._ln_getFieldValue(1));
            assertEquals(2.5, ((DefaultPersistentObject) employee)._ln_getFieldValue(4));

            Class<?> teamClass = loader.loadClass("calnolio.t.Team");
            // Team only carries @ObjectGraph, yet it must end up implementing the interface, with
            // title no longer final and a constructor taking InstanceConstructorElement that runs
            // without error.
            assertTrue(DefaultObjectGraphMember.class.isAssignableFrom(teamClass));
            assertFalse(Modifier.isFinal(teamClass.getDeclaredField("title").getModifiers()));
            teamClass.getConstructor(InstanceConstructorElement.class).newInstance(new InstanceConstructorElement());
            assertEquals("T", call(teamClass.getConstructor(String.class).newInstance("T"), "getTitle"));
            // getConstructor throws NoSuchMethodException if the constructor was not added, which
            // fails the test.
            loader.loadClass("calnolio.t.Member").getConstructor(InstanceConstructorElement.class);

            // Circle gets the marker interface only through Shape; it must still construct and
            // answer from both its own code and Shape's.
            Object circle = loader.loadClass("calnolio.t.Circle").getConstructor(double.class).newInstance(2.0);
            assertEquals("ROUND", call(circle, "kind"));
            assertEquals(2.0, call(circle, "getR"));

            // Static method on a class left as it is: 2 * 3 = 6.
            assertEquals(6, loader.loadClass("calnolio.t.Plain").getMethod("twice", int.class).invoke(null, 3));
        }
    }

    /**
     * Each row holds a class body, which follows the package line, and a part of the expected
     * error message. The two are separated by '|' because the bodies contain commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "@ln.imdb.Persistent public class Bad { public int count; }|müssen private sein",
        "@ln.imdb.Persistent public class Bad { private transient int count; }|Transiente Member",
        "@ln.imdb.Persistent public class Bad { private java.util.List<String> names; }|nicht persistent",
        "@ln.imdb.Persistent public class Bad extends Exception { }|Superklasse einer persistenten Klasse",
        "@ln.base_util.Immutable public class Bad { private int count; }|Data-Klassen müssen final sein",
        "public class Bad implements com.calnolio.base.scotty.DeeplyImmutableBeamable { }|final oder abstract",
        "public final class Bad implements com.calnolio.base.scotty.DeeplyImmutableBeamable { private final StringBuilder sb = null; }|Primitive, Enums",
        "public final class Bad implements com.calnolio.base.scotty.DeeplyImmutableBeamable { private final java.util.List<StringBuilder> l = null; }|Primitive, Enums",
    })
    void stopsAtTheFirstInvalidClass(String body, String message, @TempDir Path dir) {
        // BEAMABLE is compiled with each body so the rows that implement the interface resolve.
        compile(dir, BEAMABLE, "package calnolio.t; " + body);
        // Any RuntimeException passes; only its message text is checked, and the message is shown
        // if the check fails.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false)));
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }
}
