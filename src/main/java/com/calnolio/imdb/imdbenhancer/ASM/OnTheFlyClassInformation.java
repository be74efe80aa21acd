/*
 * Answers ClassInformation queries by reading class bytes on demand through a ClassByteLoader and
 * caching one AnnotationClassAdapter per name. Most flag queries test the class itself and then
 * recurse into its direct superclass and interfaces through matchesHierarchy, so each step loads
 * and caches the next adapter. Supertype sets are built once per name and cached separately.
 * resetInformation clears both caches.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AnnotationClassAdapter;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer.FieldDescriptor;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

public class OnTheFlyClassInformation implements ClassInformation {

    /**
     * Receives the dotted Java class name, since getOrLoadAdapter converts the internal name
     * first; returning null marks the class as unknown.
     */
    public interface ClassByteLoader {
        InputStream loadBytes(String className) throws IOException;
    }

    private final ClassByteLoader loader;
    private final Map<String, AnnotationClassAdapter> adapters = new HashMap<>();
    /**
     * Keyed by the queried name; addInformation does not touch it, so only resetInformation
     * discards stale sets.
     */
    private final Map<String, Set<String>> superTypesCache = new HashMap<>();

    /**
     * Constructor used for loading the bytes based on class names with a given
     * {@link ClassByteLoader}.
     * @param loader the class loader to use when needing information about a class
     */
    public OnTheFlyClassInformation(ClassByteLoader loader) {
        this.loader = loader;
    }

    /**
     * Constructor with the information of a single class already preloaded.
     * @param loader the class loader to use when needing information about a class
     * @param initialClass the preloaded class
     */
    OnTheFlyClassInformation(ClassByteLoader loader, AnnotationClassAdapter initialClass) {
        this(loader);
        // Preloading lets queries on this class be answered without calling the loader.
        adapters.put(initialClass.getClassName(), initialClass);
    }

    @Override
    public void addInformation(@NotNull FileWrapper file) throws IOException {
        AnnotationClassAdapter adapter = AnnotationClassAdapter.check(file);
        // Replaces any adapter already cached under the same name.
        adapters.put(adapter.getClassName(), adapter);
    }

    @Override
    public void resetInformation() {
        adapters.clear();
        // Both maps are cleared together so that supertype sets are not kept from adapters that
        // were dropped.
        superTypesCache.clear();
    }

    @Override
    public boolean isPersistentClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        if(adapter == null) return false;

        // Recursion moves up through the superclass and every interface, and stops where a name
        // yields no adapter, such as a null superclass name.
        return adapter.isPersistentClass() || matchesHierarchy(adapter, this::isPersistentClass);
    }

    @Override
    public boolean isObjectGraphClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        if(adapter == null) return false;
        return adapter.isObjectGraph() || matchesHierarchy(adapter, this::isObjectGraphClass);
    }

    @Override
    public boolean wasNotEnhanced(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        // A class that cannot be found counts as not enhanced.
        return adapter == null || adapter.wasNotEnhanced();
    }

    @Override
    public int getMethodAccess(@Nullable String className, @NotNull String methodName) {
        // Looks the access flags up in the adapter's map by method name alone.
        return this.getOrLoadAdapter(className).getMethodAccess().get(methodName);
    }

    @Override
    public boolean isDomainIdentifiableClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null && (adapter.isDomainIdentifiableClass() ||
                matchesHierarchy(adapter, this::isDomainIdentifiableClass));
    }

    @Override
    public boolean isImmutableClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null && (adapter.isImmutableClass() ||
                matchesHierarchy(adapter, this::isImmutableClass));
    }

    @Override
    public boolean isDeeplyImmutableClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null && (adapter.isDeeplyImmutableClass() ||
                matchesHierarchy(adapter, this::isDeeplyImmutableClass));
    }

    @Override
    public boolean isEncodableClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null && (adapter.isEncodableClass() ||
                matchesHierarchy(adapter, this::isEncodableClass));
    }

    @Override
    public boolean isDiscClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        // Unlike the checks above, the disc and ram flags are not inherited from supertypes.
        return adapter != null && adapter.isDiscClass();
    }

    @Override
    public boolean isRamClass(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null && adapter.isRamClass();
    }

    @Override
    public boolean isEnum(String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        if(adapter == null) return false;

        // Only the superclass chain is followed here, not interfaces.
        return adapter.isEnum() || isEnum(adapter.getSuperClassName());
    }

    @Override
    public String[] getInterfaces(String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        if(adapter != null) {
            return adapter.getInterfaceNames();
        } else {
            return new String[0];
        }
    }

    @Override
    public Set<String> getSuperClassesAndInterfaces(@NotNull String className) {
        // collectSuperTypes changes only the adapters map, not this one, while computeIfAbsent
        // runs.
        return superTypesCache.computeIfAbsent(className, this::collectSuperTypes);
    }

    @Override
    public boolean isInterface(String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null && adapter.isInterface();
    }

    @Override
    public boolean containsInformation(@Nullable String className) {
        // Also true for a class the loader could not find, because it is cached as EMPTY and is
        // therefore non-null.
        return getOrLoadAdapter(className) != null;
    }

    @Override
    public String getSuperClassName(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        return adapter != null ? adapter.getSuperClassName() : null;
    }

    @Override
    public List<FieldDescriptor> getFields(@Nullable String className) {
        AnnotationClassAdapter adapter = getOrLoadAdapter(className);
        if (adapter != null) {
            return adapter.getFields();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Optional<FieldDescriptor> getField(String className, String fieldName) {
        // Linear scan that returns the first field with a matching name.
        for(FieldDescriptor f : getFields(className)) {
            if(f.getName().equals(fieldName)) return Optional.of(f);
        }
        return Optional.empty();
    }

    private AnnotationClassAdapter getOrLoadAdapter(@Nullable String className) {
        AnnotationClassAdapter adapter = adapters.get(className);
        // A null name is never passed to the loader.
        if(adapter != null || className == null) return adapter;

        // Type.getObjectType turns an internal name such as "a/b/C" into "a.b.C" for the loader.
        Type classType = Type.getObjectType(className);
        try {
            InputStream classBytes = loader.loadBytes(classType.getClassName());
            if(classBytes != null) {
                adapter = AnnotationClassAdapter.check(classBytes);
            } else {
                // Caching EMPTY stops the loader from being asked about the same missing class
                // again.
                adapter = AnnotationClassAdapter.EMPTY;
            }

            adapters.put(className, adapter);
            return adapter;
        } catch(IOException e) {
            // An I/O failure is rethrown unchecked, and nothing is cached for that name.
            throw new IllegalStateException(e);
        }
    }

    private boolean matchesHierarchy(AnnotationClassAdapter adapter, Predicate<String> predicate) {
        // Tests only the direct superclass and interfaces; the predicate, being the calling query,
        // continues the walk further up.
        return predicate.test(adapter.getSuperClassName()) ||
                Arrays.stream(adapter.getInterfaceNames()).anyMatch(predicate);
    }

    private Set<String> collectSuperTypes(String className) {
        Set<String> superTypes = new HashSet<>();
        String currentClass = className;

        superTypes.add(currentClass);
        while(this.containsInformation(currentClass)) {
            superTypes.addAll(Arrays.asList(this.getInterfaces(currentClass)));

            currentClass = this.getSuperClassName(currentClass);
            superTypes.add(currentClass);
        }

        return superTypes;
    }
}
