/*
 * Compiles a persistent class whose lambdas target persistent and other interfaces, enhances it
 * and checks the results by reflection. Lambdas for persistent interfaces are expected to become
 * named Calc$Lambda classes. A capturing lambda becomes a persistent object that reads the current
 * outer field; a non-capturing one becomes an enum singleton. Lambdas for JDK interfaces, or
 * created in static methods, must stay ordinary runtime lambdas.
 */
package com.calnolio.imdb.imdbenhancer;

import static com.calnolio.imdb.imdbenhancer.Sources.call;
import static com.calnolio.imdb.imdbenhancer.Sources.compile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.imdb.imdbenhancer.ASM.ASMEnhancer;
import com.calnolio.imdb.imdbenhancer.status.JavaStatusUpdater;

import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import ln.imdb.persistent.DefaultPersistentObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LambdaTest {

    private static final String OP = "package calnolio.l; @ln.imdb.Persistent public interface Op { int apply(int x); }";
    private static final String TEXT = "package calnolio.l; @ln.imdb.Persistent public interface Text { String get(String s); }";
    /**
     * adder captures this and a local, doubler captures nothing, wide captures this plus a long
     * and a double (two-slot values), function targets a JDK interface, and capturing is static.
     */
    private static final String CALC = "package calnolio.l; @ln.imdb.Persistent public class Calc {"
            + " private int base; private Op adder; private Op doubler;"
            + " public Calc(int base) { this.base = base; int offset = 1;"
            + "   adder = x -> x + this.base + offset; doubler = x -> x * 2; }"
            + " public void setBase(int base) { this.base = base; }"
            + " public Op getAdder() { return adder; } public Op getDoubler() { return doubler; }"
            + " public Text wide(long l, double d) { return s -> s + base + l + d; }"
            + " public java.util.function.IntUnaryOperator function() { return x -> x + base; }"
            + " public static Op capturing(int k) { return x -> x + k; } }";

    @Test
    void replacesTheLambdasOfPersistentInterfacesByGeneratedClasses(@TempDir Path dir) throws Exception {
        compile(dir, OP, TEXT, CALC);
        new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false));

        try (URLClassLoader loader = Sources.load(dir)) {
            Object calc = loader.loadClass("calnolio.l.Calc").getConstructor(int.class).newInstance(10);
            Object adder = call(calc, "getAdder");
            // x 2 + base 10 + offset 1 = 13.
            assertEquals(13, call(adder, "apply", 2));
            call(calc, "setBase", 20);
            // After setBase(20) the same lambda gives 2 + 20 + 1 = 23, so it reads the field
            // through Calc rather than a copy taken at construction.
            assertEquals(23, call(adder, "apply", 2));
            assertTrue(adder.getClass().getName().startsWith("calnolio.l.Calc$Lambda"), adder.getClass().getName());
            assertTrue(adder instanceof DefaultPersistentObject);

            Object doubler = call(calc, "getDoubler");
            assertEquals(10, call(doubler, "apply", 5));
            assertTrue(doubler.getClass().isEnum() && doubler.getClass().getName().startsWith("calnolio.l.Calc$Lambda"));
            // The non-capturing lambda must be the INSTANCE constant of a generated enum, the same
            // object each time.
            assertSame(doubler, Enum.valueOf(doubler.getClass().asSubclass(Enum.class), "INSTANCE"));

            Object wide = call(calc, "wide", 5L, 0.5);
            // "x" + base 20 + l 5 + d 0.5 gives "x205" followed by 0.5.
            assertEquals("x205" + 0.5, call(wide, "get", "x"));
            assertTrue(wide instanceof DefaultPersistentObject);
        }
    }

    @Test
    void leavesOtherLambdasAlone(@TempDir Path dir) throws Exception {
        compile(dir, OP, TEXT, CALC);
        new ASMEnhancer().enhance(dir, List.of(), new JavaStatusUpdater(false));

        try (URLClassLoader loader = Sources.load(dir)) {
            Class<?> calcClass = loader.loadClass("calnolio.l.Calc");
            Object function = call(calcClass.getConstructor(int.class).newInstance(1), "function");
            // Lambda classes made by the JDK runtime carry "$$Lambda" in their names, so this
            // shows the lambda was left alone.
            assertTrue(function.getClass().getName().contains("$$Lambda"), function.getClass().getName());
            assertEquals(3, call(function, "applyAsInt", 2));
            // The static method has no this to capture, only k; 1 + 3 = 4.
            Object capturing = calcClass.getMethod("capturing", int.class).invoke(null, 3);
            assertTrue(capturing.getClass().getName().contains("$$Lambda"), capturing.getClass().getName());
            assertEquals(4, call(capturing, "apply", 1));
        }
    }
}
