/*
 * Runs the packaged jar in separate java processes, once as an agent while the example program
 * runs and once as a command-line tool over a folder of compiled classes. It then compares what
 * the two runs print. A second test compiles a class with a public field and checks that both
 * modes report it: the agent lets the program run unchanged, while the command line exits with 1.
 * Compilation and process launching are local helpers, so both jars must already be built under
 * target.
 */
package com.calnolio.imdb.imdbenhancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar as its users do: as the command-line enhancer and as the Java agent.
 */
class JarIT {

    /**
     * Both jar paths are resolved against the working directory, so the test must run from the
     * project root after the jars are packaged.
     */
    private static final String JAR = Paths.get("target", "imdbenhancer.jar").toAbsolutePath().toString();
    private static final String STUBS = Paths.get("target", "imdbenhancer-stubs.jar").toAbsolutePath().toString();

    @Test
    void theExampleRunsTheSameUnderTheAgentAndAfterTheCommandLineEnhancer(@TempDir Path dir) throws Exception {
        List<String> sources;
        try (Stream<Path> files = Files.walk(Paths.get("example"))) {
            sources = files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList());
        }
        // Two separate output folders keep the agent run on unmodified classes while the command
        // line rewrites the other copy in place.
        Path classes = compile(dir.resolve("agent"), sources.toArray(new String[0]));
        String underAgent = run(0, "-javaagent:" + JAR, "-cp", STUBS + File.pathSeparator + classes, "calnolio.example.Main");

        Path enhanced = compile(dir.resolve("cli"), sources.toArray(new String[0]));
        assertTrue(run(0, "-jar", JAR, enhanced.toString()).contains("enhanced class " + enhanced.resolve("calnolio/example/Person.class")));
        String afterEnhancer = run(0, "-cp", STUBS + File.pathSeparator + enhanced, "calnolio.example.Main");

        // The agent run prints something before the program's own output, so only the part from
        // the program's first line on is compared; indexOf gives -1 if that line is missing, and
        // substring then throws.
        assertEquals(afterEnhancer, underAgent.substring(underAgent.indexOf("Ada is")));
        assertTrue(afterEnhancer.contains("Ada is 36, friend of Alan (42)"), afterEnhancer);
        assertTrue(afterEnhancer.contains("person is a DefaultPersistentObject: true"), afterEnhancer);
        // The generated lambda classes are expected to have the stable names Person$Lambda0 and
        // Person$Lambda1 in both runs.
        assertTrue(afterEnhancer.contains("greetings: calnolio.example.Person$Lambda0, calnolio.example.Person$Lambda1"), afterEnhancer);
    }

    @Test
    void anInvalidPersistentClassIsReported(@TempDir Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("src")).resolve("Bad.java");
        Files.writeString(source, "package calnolio.bad; @ln.imdb.Persistent public class Bad { public int count;"
                + " public static void main(String[] args) { Bad bad = new Bad(); bad.count = 3;"
                + " System.out.println(bad.count + \" \" + (((Object) bad) instanceof ln.imdb.persistent.DefaultPersistentObject)); } }");
        Path classes = compile(dir.resolve("classes"), source.toString());

        String underAgent = run(0, "-javaagent:" + JAR, "-cp", STUBS + File.pathSeparator + classes, "calnolio.bad.Bad");
        assertTrue(underAgent.contains("Invalid class member calnolio/bad/Bad.count"), underAgent);
        // Under the agent the invalid class is reported but left as it is: the public field write
        // works and the object is no DefaultPersistentObject, so the output ends with "3 false".
        assertTrue(underAgent.endsWith("3 false\n"), underAgent);

        // On the same class the command-line enhancer must fail with exit code 1 and print the
        // same report.
        String enhancer = run(1, "-jar", JAR, classes.toString());
        assertTrue(enhancer.contains("Invalid class member calnolio/bad/Bad.count"), enhancer);
    }

    /**
     * Compiles with the system compiler against the STUBS jar only, not the test's class path; a
     * non-zero result fails the test, and the diagnostics go to standard error.
     */
    private static Path compile(Path dir, String... sources) {
        List<String> args = new ArrayList<>(List.of("-d", dir.toString(), "-cp", STUBS));
        args.addAll(List.of(sources));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return dir;
    }

    /**
     * Runs java with the arguments and returns what it printed to standard output and error.
     */
    private static String run(int exitCode, String... args) throws Exception {
        // Uses the java launcher of the running JVM so the child processes match the test's
        // runtime.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so a child that fills the pipe
        // cannot hang the test.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output serves as the failure message, so a wrong exit code shows what the child
        // printed.
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }
}
