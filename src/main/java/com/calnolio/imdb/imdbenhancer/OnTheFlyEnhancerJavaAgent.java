/*
 * Enhances classes as the JVM loads them. `premain` reads the agent argument, sets the log level,
 * opens `java.lang` so `ClassLoader.defineClass` can be called reflectively, and registers the
 * transformer. For each class whose internal name has one of the listed prefixes, `transform` runs
 * `ASMEnhancer` on the bytes with a fresh `CacheByteLoader`. Classes the enhancer saves go into
 * the shared `classCache` and are defined in the loader of the transformed class. Class lookups
 * read `classCache` first, then read from disk and cache the result.
 */
package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.ASM.ASMEnhancer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An agent to enhance classes during runtime on start-up ("load-time").
 */
public class OnTheFlyEnhancerJavaAgent implements ClassFileTransformer {

    /**
     * Only the exact argument "debug" turns agent debug on; a null argument turns it off.
     * `defineClass` is set before the transformer is added, because `transform` uses it.
     */
    public static void premain(String args, Instrumentation inst) {
		agentDebug = Optional.ofNullable(args)
							 .map(arg -> "debug".equals(arg))
							 .orElse(false);
		updateLogLevel();
		
	    logger.log(Level.INFO, String.format("On-the-fly enhancing is active (agent debug: %b; enhancer debug: %b; enhancer verify: %b). This may affect runtime performance!", OnTheFlyEnhancerJavaAgent.agentDebug, ASMEnhancer.DEBUG, ASMEnhancer.VERIFY));
		
        // The classes generated for lambdas are defined with ClassLoader.defineClass, which the
        // agent may call once java.lang is open to it.
        Module agentModule = OnTheFlyEnhancerJavaAgent.class.getModule();
        inst.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(agentModule)), Set.of(), Map.of());
        try {
            defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            defineClass.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't define generated classes", e);
        }

        OnTheFlyEnhancerJavaAgent transformer = new OnTheFlyEnhancerJavaAgent();
        // The second argument lets this transformer also take part in retransformation.
        inst.addTransformer(transformer, true);
    }

    private static void updateLogLevel() {
        if (agentDebug) {
            logger.setLevel(Level.ALL);
        } else {
            logger.setLevel(Level.INFO);
        }
    }

    private static final Logger logger = Logger.getLogger(OnTheFlyEnhancerJavaAgent.class.getName());

    /**
     * An inner class, so it can reach `classCache`, `loadCached` and `defineClass` of the
     * enclosing agent. `transform` creates one per call, so `savedClasses` holds only what one
     * enhancement saved.
     */
    private class CacheByteLoader implements ByteLoader {

		/**
		 * The classes saved while one class is transformed, by name; the last bytes of a class win.
		 */
		private final Map<String, byte[]> savedClasses = new LinkedHashMap<>();

		@Override
		public void saveBytes(String key, byte[] content) {
			// Uses two keys: the cache uses class-file names, while `defineClass` needs dotted
			// names. Example: "ln/a/B" gives "ln/a/B.class" and "ln.a.B".
			String transformerKey = toClassFileName(key);
			logger.log(Level.FINEST, String.format("Put %d bytes to classes cache for class '%s' from the byte loader", content.length, key));
			classCache.put(transformerKey, content);
			savedClasses.put(key.replace('/', '.'), content);
		}

		/**
		 * Defines the saved classes in the loader of the transformed class, which refers to them.
		 */
		private void defineSavedClasses(ClassLoader classLoader, ProtectionDomain protectionDomain) throws ReflectiveOperationException {
			for (Map.Entry<String, byte[]> saved : savedClasses.entrySet()) {
				byte[] content = saved.getValue();
				// Uses the loader and protection domain of the class being transformed, before
				// `transform` returns the enhanced bytes that refer to these classes.
				defineClass.invoke(classLoader, saved.getKey(), content, 0, content.length, protectionDomain);
				logger.log(Level.FINE, String.format("Acme class generated: %s", saved.getKey()));
			}
		}

		@Override
		public InputStream loadBytes(String key) throws IOException {
			String transformerKey = OnTheFlyEnhancerJavaAgent.toClassFileName(key);
			// Disk lookups go through the loader of this agent class, not the loader of the class
			// being transformed.
			ClassLoader classLoader = CacheByteLoader.class.getClassLoader();
			byte[] resultBytes = OnTheFlyEnhancerJavaAgent.this.loadCached(transformerKey, classLoader).orElse(null);
			return resultBytes == null ? null : new ByteArrayInputStream(resultBytes);
		}

    }

    private final ASMEnhancer enhancer = new ASMEnhancer();
    // transform runs in every thread that loads a class, so the cache is shared between threads
    private final Map<String, byte[]> classCache = new ConcurrentHashMap<>();
    private static boolean agentDebug = false;
    private static Method defineClass;

    @SuppressWarnings("validation:ForcedIdClassId")
    @Override
    public byte[] transform(ClassLoader classLoader, String javaClassName, Class<?> aClass, ProtectionDomain protectionDomain, byte[] bytes) {
        // Example: "ln/a/B" becomes "ln/a/B.class", which `isEnhanceableClass` then checks.
        String classFileKey = toClassFileName(javaClassName);
        byte[] classBytes = null;
        if(isEnhanceableClass(classFileKey)) {
            try {
                // With no bytes nothing is enhanced, and `transform` returns null, which leaves
                // the class unchanged.
                if(bytes == null || bytes.length <= 0) {
                    logger.log(Level.FINE, String.format("Acme class not enhanced: %s", javaClassName));
                } else {
                    CacheByteLoader byteLoader = new CacheByteLoader();
                    byte[] enhanced = enhancer.enhanceBytes(bytes, byteLoader, false);
                    byteLoader.defineSavedClasses(classLoader, protectionDomain);
                    // An unchanged length counts as not enhanced, so null is returned, but classes
                    // saved during the run are still defined on the line above.
                    if(bytes.length == enhanced.length) {
                        logger.log(Level.FINE, String.format("Acme class not enhanced: %s", javaClassName));
                    } else {
                        classBytes = enhanced;
                        logger.log(Level.FINE, String.format("Acme class enhanced: %s (old %d new %d bytes)", javaClassName, bytes.length, enhanced.length));
                    }
                }
            } catch(Throwable t) {
                // Any `Throwable` is logged, and `transform` returns null so the class loads
                // without enhancement.
                String message = String.format("Exception while enhancing of class '%s'! Will skip enhancement!", javaClassName);
                logger.log(Level.SEVERE, message, t);
            }
        } else {
            logger.log(Level.FINER, String.format("Non-Acme class not enhanced: %s", javaClassName));
        }
        return classBytes;
    }

    /**
     * Turns dots and backslashes into '/', deletes all brackets and appends ".class": "ln.a.B[]"
     * becomes "ln/a/B.class". A null name gives null.
     */
    private static String toClassFileName(String javaClassName) {
        if(javaClassName == null) {
            return null;
        } else {
            return javaClassName.replaceAll("[.\\\\]", "/").replaceAll("[\\[\\]]", "") + ".class";
        }
    }

    /**
     * Checks the slash form made by `toClassFileName`; a null name is never enhanceable.
     */
    private boolean isEnhanceableClass(String name) {
        if(name == null) {
            return false;
        }
        return name.startsWith("ln/")
            || name.startsWith("calnolio/")
            || name.startsWith("com/calnolio/")
            || name.startsWith("jvm/");
    }

    /**
     * Names outside the prefixes return empty without any read. A cache hit is returned as is;
     * otherwise the bytes read from disk are stored for later lookups.
     */
    private Optional<byte[]> loadCached(String classFileName, ClassLoader classLoader) throws IOException {
        if(!isEnhanceableClass(classFileName)) {
            return Optional.empty();
        }
		if(classCache.containsKey(classFileName)) {
			byte[] cachedBytes = classCache.get(classFileName);
			assert cachedBytes.length != 0;
			logger.log(Level.FINEST, String.format("Read %d bytes from classes cache for Acme class file '%s'", cachedBytes.length, classFileName));
			return Optional.of(cachedBytes);
		}
		Optional<byte[]> result = readFromDisk(classFileName, classLoader);
		if(result.isPresent()) {
			assert result.get().length != 0;
			logger.log(Level.FINEST, String.format("Read %d bytes from disk and put to classes cache for Acme class file '%s'", result.get().length, classFileName));
			classCache.put(classFileName, result.get());
		}
		return result;
	}

	private Optional<byte[]> readFromDisk(String classFileName, ClassLoader classLoader) throws IOException {
		// The buffer size only sets how many bytes each read takes; the loop appends every chunk
		// until `read` returns -1.
		final int size = 256;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// `getResourceAsStream` returns null for an absent resource, so empty is returned and
		// nothing is cached.
		try(InputStream is = classLoader.getResourceAsStream(classFileName)) {
			if(is == null) {
				logger.fine("Can't read Acme class " + classFileName);
				return Optional.empty();
			} else {
				byte[] buffer = new byte[size];
				int read;
				while((read = is.read(buffer, 0, buffer.length)) != -1) {
					baos.write(buffer, 0, read);
				}
			}
		}
		return Optional.of(baos.toByteArray());
    }
}
