/*
 * Declares the queries the enhancer makes about classes by name. They mirror the flags, names,
 * fields and method access flags that `AnnotationClassAdapter` gathers from one class file.
 * Further methods add a class file, reset the information and return a class's superclasses and
 * interfaces as one set.
 */
package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClassInformation {
    boolean isPersistentClass(@Nullable String className);

    boolean isDomainIdentifiableClass(@Nullable String className);
    
    boolean isImmutableClass(@Nullable String className);
    
    boolean isDeeplyImmutableClass(@Nullable String className);

    boolean isEncodableClass(@Nullable String className);
    
    boolean isDiscClass(@Nullable String className);
    
    boolean isRamClass(@Nullable String className);
    
    boolean isEnum(@Nullable String className);
    
    /**
     * Returns an `Optional`, so a missing field differs from a found one; most other lookups
     * return plain booleans.
     */
    Optional<FieldDescriptor> getField(String className, String fieldName);
    
    boolean isInterface(@Nullable String className);
    
    String[] getInterfaces(@Nullable String className);

    boolean containsInformation(@Nullable String className);

    String getSuperClassName(@Nullable String className);

    List<FieldDescriptor> getFields(@Nullable String className);

    void addInformation(@NotNull FileWrapper file) throws IOException;

    /**
     * Returns raw JVM access bits, as held per method name by
     * `AnnotationClassAdapter.getMethodAccess`.
     */
    int getMethodAccess(@Nullable String className, @NotNull String methodName);

    boolean wasNotEnhanced(@Nullable String className);

    boolean isObjectGraphClass(@Nullable String className);

    void resetInformation();

    Set<String> getSuperClassesAndInterfaces(@NotNull String className);
}
