package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A class visitor that extracts the class name, its super class name and interfaces for checking whether a class is an
 * interface or enum and for reading the annotations {@code @IMDBOption}:
 * <pre>
 * <code>
 * {@code @IMDBOption(makePersistent = true, ignore = false, createdManually = false)}
 * </code>
 * </pre>
 */
public class BindingClassVisitor extends ClassVisitor {

    private static final String OPTION_DESC = "Lln/base_collection/IMDBOption;";

    private static final String MAKE_PERSISTENT = "makePersistent";
    private static final String IGNORE = "ignore";
    private static final String CREATED_MANUALLY = "createdManually";

    private String className = "";
    private String superClassName = "";
    private String[] interfaceNames;

    private boolean isInterface;
    private boolean isEnum;

    /**
     * null means the option is not present in the annotation, which lets resolveOption tell "not
     * set" apart from false.
     */
    private Boolean createdManuallyValue = null;
    private Boolean makePersistentValue = null;
    private Boolean ignoreValue = null;

    // A class may implement multiple interfaces, so the option lookup checks all interfaces of a class as well as
    // its superclass.

    private static final OptionRule MAKE_PERSISTENT_RULE = new OptionRule() {
        @Override
        public boolean evaluate(BindingClassVisitor bindingClassVisitor) {
            // Unboxing throws NullPointerException if the value is unset, so callers check
            // isAnnotated first. The same holds for the other two rules.
            return bindingClassVisitor.makePersistentValue;
        }

        @Override
        public boolean isAnnotated(BindingClassVisitor bindingClassVisitor) {
            return bindingClassVisitor.makePersistentValue != null;
        }

        @Override
        public boolean getDefaultValue() {
            // If no class in the hierarchy sets makePersistent, the class is made persistent.
            return true;
        }
    };

    private static final OptionRule CREATED_MANUALLY_RULE = new OptionRule() {
        @Override
        public boolean evaluate(BindingClassVisitor bindingClassVisitor) {
            return bindingClassVisitor.createdManuallyValue;
        }

        @Override
        public boolean isAnnotated(BindingClassVisitor bindingClassVisitor) {
            return bindingClassVisitor.createdManuallyValue != null;
        }

        @Override
        public boolean getDefaultValue() {
            return false;
        }
    };

    private static final OptionRule IGNORE_RULE = new OptionRule() {
        @Override
        public boolean evaluate(BindingClassVisitor bindingClassVisitor) {
            return bindingClassVisitor.ignoreValue;
        }

        @Override
        public boolean isAnnotated(BindingClassVisitor bindingClassVisitor) {
            return bindingClassVisitor.ignoreValue != null;
        }

        @Override
        public boolean getDefaultValue() {
            return false;
        }
    };

    public static BindingClassVisitor check(FileWrapper file) throws IOException {
        try (InputStream inputStream = file.createInputStream()) {
            ClassReader classReader = new ClassReader(inputStream);
            BindingClassVisitor bindingClassVisitor = new BindingClassVisitor();
            // SKIP_CODE skips method bodies. Only the class header and annotations are needed.
            classReader.accept(bindingClassVisitor, ClassReader.SKIP_CODE);
            return bindingClassVisitor;
        }
    }

    /**
     * Checks whether a class by the given name should be made persistent, i.e., has not annotated
     * {@code makePersistent = false} and does it neither has any interfaces nor super class that is annotated
     * with {@code makePersistent = false}.
     *
     * @param bindingName the name of the binding definition class
     * @param bindingClasses a map from binding definition names to binding class visitors for checking interfaces and superclass
     * @return {@code true} if and only if a class by the given name should be made persistent
     */
    static boolean isMakePersistentByName(String bindingName, Map<String, BindingClassVisitor> bindingClasses) {
        return resolveOption(bindingName, bindingClasses, MAKE_PERSISTENT_RULE);
    }

    /**
     * Checks whether the class of the given file is ignored, i.e., the class itself or its outer binding definition,
     * any of their interfaces or super classes is annotated with {@code ignore = true}.
     *
     * @param file the class file where the enhanced persistent class should be stored
     * @param bindingClasses a map from binding definition names to binding class visitors for checking interfaces and superclass
     * @return {@code true} if and only if the class of the given file is ignored
     */
    static boolean isIgnoredForFile(FileWrapper file, Map<String, BindingClassVisitor> bindingClasses) {
        String className = AbstractEnhancer.convertToInternal(file);

        // Returns the ignore result for the file's internal name, which is true when the class is
        // ignored.
        return isIgnoredByName(className, bindingClasses);
    }

    static boolean isIgnoredByName(String className, Map<String, BindingClassVisitor> bindingClasses) {
        String bindingClassName = stripInnerSuffix(className);
        // Both the class and its outermost class are resolved with their own hierarchies. For a
        // top-level class both lookups use the same name.
        return resolveOption(className, bindingClasses, IGNORE_RULE) || resolveOption(bindingClassName, bindingClasses, IGNORE_RULE);
    }

    /**
     * Checks whether the binding definition of the given file (the outermost class) is an interface or enum.
     *
     * @param file the class file where the enhanced persistent class should be stored
     * @param bindingClasses a map from binding definition names to binding class visitors for checking interfaces and superclass
     * @return {@code true} if and only if the binding definition is an interface or enum
     */
    static boolean isBindingInterfaceOrEnumForFile(FileWrapper file, Map<String, BindingClassVisitor> bindingClasses) {
        // Check if the binding definition itself is declared as an interface or enum.
        String bindingClassName = toBaseName(file);

        // Only the outermost class is tested. An inner class's own interface or enum flag is not
        // considered here.
        return isInterfaceOrEnum(bindingClassName, bindingClasses);
    }

    /**
     * Checks whether the class name is an interface or enum.
     *
     * @param file the class file where the enhanced persistent class should be stored
     * @param bindingClasses a map from binding definition names to binding class visitors for checking interfaces and superclass
     */
    static boolean isInterfaceOrEnumForFile(FileWrapper file, Map<String, BindingClassVisitor> bindingClasses) {
        String className = AbstractEnhancer.convertToInternal(file);

        return isInterfaceOrEnum(className, bindingClasses);
    }

    static boolean isInterfaceOrEnum(String className, Map<String, BindingClassVisitor> bindingClasses) {
        BindingClassVisitor bindingClassVisitor = bindingClasses.get(className);

        // A class missing from the map counts as neither interface nor enum.
        return bindingClassVisitor != null && (bindingClassVisitor.isInterface || bindingClassVisitor.isEnum);
    }

    /**
     * Checks whether the binding definition of a given class is annotated with {@code createdManually = true}.
     * Interfaces and super classes are not checked.
     *
     * @param file the class file where the enhanced persistent class should be stored
     * @param bindingClasses a map from binding definition names to binding class visitors
     * @return {@code true} if and only if a given class is created manually
     */
    static boolean isCreatedManuallyForFile(FileWrapper file, Map<String, BindingClassVisitor> bindingClasses) {
        String bindingClassName = toBaseName(file);
        // Only the outermost class's own annotation is used. Its interfaces and superclass are not
        // searched.
        BindingClassVisitor bindingClassVisitor = bindingClasses.get(bindingClassName);
        // If no option annotation is present, the default value is false.
        return bindingClassVisitor != null && (CREATED_MANUALLY_RULE.isAnnotated(bindingClassVisitor)
                ? CREATED_MANUALLY_RULE.evaluate(bindingClassVisitor)
                : CREATED_MANUALLY_RULE.getDefaultValue());
    }

    /**
     * Breadth-first walk in which the nearest annotated class wins. The order is the class itself,
     * then its interfaces in declaration order, then its superclass. Names missing from the map
     * are skipped and their ancestors are not searched.
     */
    private static boolean resolveOption(String className, Map<String, BindingClassVisitor> bindingClasses, OptionRule rule) {
        Queue<String> queue = new LinkedList<>();
        queue.add(BindingNames.toBindingName(className));
        while (! queue.isEmpty()) {
            BindingClassVisitor bindingClassVisitor = bindingClasses.get(queue.remove());
            if (bindingClassVisitor != null) {
                if (rule.isAnnotated(bindingClassVisitor)) {
                    return rule.evaluate(bindingClassVisitor);
                }
                for (String interfaceName: bindingClassVisitor.interfaceNames) {
                    queue.add(BindingNames.toBindingName(interfaceName));
                }
                queue.add(BindingNames.toBindingName(bindingClassVisitor.getSuperClassName()));
            }
        }
        // Used when no class reached in the walk sets the option.
        return rule.getDefaultValue();
    }

    private static String toBaseName(FileWrapper file) {
        return stripInnerSuffix(AbstractEnhancer.convertToInternal(file));
    }

    public static String stripInnerSuffix(String binName) {
        // Cuts at the first '$', so a/B$C$D becomes a/B.
        int i = binName.indexOf('$');
        if (i < 0) {
            return binName;
        } else {
            return binName.substring(0, i);
        }
    }

    private BindingClassVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        superClassName = superName;
        // null interfaces become an empty array so that resolveOption can always iterate over
        // them.
        interfaceNames = interfaces == null ? new String[0] : interfaces;
        isInterface = (access & Opcodes.ACC_INTERFACE) > 0;
        isEnum = (access & Opcodes.ACC_ENUM) > 0;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        if (OPTION_DESC.equals(descriptor)) {
            // The delegate's annotation visitor is wrapped, so option values are still forwarded.
            return new OptionAnnotationVisitor(super.visitAnnotation(descriptor, visible));
        }
        return super.visitAnnotation(descriptor, visible);
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public String getClassName() {
        return className;
    }

    private final class OptionAnnotationVisitor extends AnnotationVisitor {
        private OptionAnnotationVisitor(AnnotationVisitor annotationVisitor) {
            super(Opcodes.ASM9, annotationVisitor);
        }

        @Override
        public void visit(String name, Object value) {
            // Only element values written in the class file arrive here. Options left at their
            // declared default stay null and fall back to the rule's default.
            switch (name) {
                case MAKE_PERSISTENT:
                    // The cast assumes a boolean element, which ASM passes as Boolean.
                    makePersistentValue = (Boolean) value;
                    break;
                case IGNORE:
                    ignoreValue = (Boolean) value;
                    break;
                case CREATED_MANUALLY:
                    createdManuallyValue = (Boolean) value;
                    break;
                default:
                    // Any other element name aborts reading of the whole class.
                    throw new IllegalStateException("unknown option: <" + name + ">");
            }
            super.visit(name, value);
        }
    }

    /**
     * An interface to evaluate the rules for the option annotations.
     */
    private interface OptionRule {

        /**
         * Evaluate the boolean value of an specific annotation definition. It can be assumed, that the annotation is
         * present (see isAnnotated).
         *
         * @param bindingClassVisitor the class visitor for checking interfaces and superclass
         * @return the boolean value of the annotation's value
         */
        boolean evaluate(BindingClassVisitor bindingClassVisitor);

        /**
         * Return {@code true} if the option annotation is present in the {@code @IMDBOption} annotation.
         *
         * @param bindingClassVisitor the class visitor for checking interfaces and superclass
         * @return whether the option annotation is present in the {@code @IMDBOption} annotation
         */
        boolean isAnnotated(BindingClassVisitor bindingClassVisitor);

        /**
         * Returns the default value of this rule that is assumed when evaluation is not possible.
         *
         * @return the default value
         */
        boolean getDefaultValue();
    }
}
