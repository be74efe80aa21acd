/*
 * Finds the `.class` bytes for a dotted class name among registered file roots. `addRoots`
 * registers each `FileWrapper` and, recursively, its children other than the listed package and
 * resource names, each keyed by its absolute path with platform separators. `loadBytes` accepts
 * only names with the listed prefixes, turns the name into a relative resource path and tries the
 * roots in registration order. A directory root is searched downward for root plus path, while a
 * file root matches when its key ends with that path. It returns null when nothing matches.
 */
package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.ASM.OnTheFlyClassInformation;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

class ClassFileByteLoader implements OnTheFlyClassInformation.ClassByteLoader {
	
	/** the key is the path of the root of a class hierarchy of a file or a package */
	private final Map<String, FileWrapper> roots = new LinkedHashMap<>();
	
	@Override
	public InputStream loadBytes(String className) throws IOException {
		if(!isEnhanceableName(className)) {
			return null;
		} else {
			// Removes one trailing pair of brackets: "ln.a.B[]" becomes "ln.a.B", but "ln.a.B[][]"
			// becomes "ln.a.B[]".
			if(className.endsWith("[]")) {
				className = className.substring(0, className.length()-2);
			}
			// On a system with '/' as separator, "ln.a.B" becomes "ln/a/B.class".
			String path = toResourcePath(className);
			for(Map.Entry<String, FileWrapper> e : roots.entrySet()) {
				String p = e.getKey();
				FileWrapper f = e.getValue();
				if(f.isDirectory()) {
					p = p + File.separator + path;
					f = findWrapper(f, p);
					if(f != null) {
						return new BufferedInputStream(f.createInputStream());
					}
				} else { // not a directory
					// Example: a file root keyed ".../out/ln/a/B.class" matches the path
					// "ln/a/B.class".
					if(p.endsWith(path)) {
						return f.createInputStream();
					}
				}
			}
			return null;
		}
	}

	private static boolean isEnhanceableName(String className) {
		return className.startsWith("ln.")
				|| className.startsWith("jvm.")
				|| className.startsWith("calnolio.")
				|| className.startsWith("com.calnolio.");
	}
	
	ClassFileByteLoader addRoots(Collection<? extends FileWrapper> files) {
		for(FileWrapper f : files) {
			addRoot(f);
		}
		return this;
	}
	
	/**
	 * Descends only into children whose path is a prefix of the target and returns the first exact
	 * match. `Path.startsWith` compares whole name elements, so "/x/ab" is not under "/x/a".
	 */
	private FileWrapper findWrapper(FileWrapper file, String path) {
		Path rootPath = Paths.get(file.getAbsolutePath());
		Path p = Paths.get(path);
		if(p.startsWith(rootPath)) {
			if(rootPath.equals(p)) {
				return file;
			} else {
				for(FileWrapper f : file.getChildren()) {
					FileWrapper wrapper = findWrapper(f, path);
					if(wrapper != null) {
						return wrapper;
					}
				}
			}
		}
		return null;
	}

	private String toResourcePath(String className) {
		String path = className.replace('.', File.separatorChar);
		return path + ".class";
	}
	
	/**
	 * Normalizes both separator kinds so keys compare with paths built using `File.separator` in
	 * `loadBytes`.
	 */
	private void addRoot(FileWrapper file) {
		String p = file.getAbsolutePath()
				.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar);
		roots.put(p, file);
		// package folders, resources and module-info are not registered as further roots
		for(FileWrapper f : file.getChildren()) {
			if(!f.getName().equals("com")
					&& !f.getName().equals("calnolio")
					&& !f.getName().equals("assistants")
					&& !f.getName().equals("resources")
					&& !f.getName().equals("ln")
					&& !f.getName().equals("module-info.class")
					&& !f.getName().equals("jvm"))
			{
				addRoot(f);
			}
		}
	}
}
