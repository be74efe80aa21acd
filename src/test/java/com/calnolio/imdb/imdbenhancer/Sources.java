/*
 * Test helpers that compile source strings into a folder with the in-process compiler, load that
 * folder in a child of the test's own loader, and call methods by name through reflection.
 */
package com.calnolio.imdb.imdbenhancer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles the tests' input classes, against the runtime stand-in, and loads them again.
 */
final class Sources {

    /**
     * Finds the first public type name so that each source gets a matching file name, which javac
     * requires for public types.
     */
    private static final Pattern TYPE_NAME = Pattern.compile("public (?:final |abstract )?(?:class|interface|enum) (\\w+)");

    private Sources() {
    }

    static Path compile(Path dir, String... sources) {
        List<JavaFileObject> units = new ArrayList<>();
        for (String source : sources) {
            Matcher matcher = TYPE_NAME.matcher(source);
            // A source without a public type is named package-info.
            String name = matcher.find() ? matcher.group(1) : "package-info";
            units.add(new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StringWriter errors = new StringWriter();
        boolean compiled = compiler.getTask(errors, null, null,
                List.of("-d", dir.toString(), "-cp", System.getProperty("java.class.path"), "--release", "11"), null, units).call();
        assertTrue(compiled, errors.toString());
        return dir;
    }

    /**
     * A loader of the (enhanced) classes in the folder, over the test's own class path with the
     * runtime stand-in.
     */
    static URLClassLoader load(Path dir) throws Exception {
        // The test's loader is the parent, so the ln types come from the test class path while the
        // folder supplies only the compiled classes.
        return new URLClassLoader(new URL[] {dir.toUri().toURL()}, Sources.class.getClassLoader());
    }

    /**
     * Takes the first public method, inherited ones included, whose name and argument count match.
     * Overloads of equal count are not told apart, and invoke unboxes the arguments for primitive
     * parameters.
     */
    static Object call(Object target, String methodName, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                // Needed because a public method may be declared in a non-public class, such as a
                // runtime lambda class, which reflection would otherwise refuse to invoke.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(methodName);
    }
}
