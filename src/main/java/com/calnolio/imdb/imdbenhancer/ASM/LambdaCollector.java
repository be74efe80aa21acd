/*
 * Makes the first pass over a class: it reads every method body only to find invokedynamic call
 * sites and writes nothing. Each accepted call site is recorded once under its key, together with
 * a freshly numbered class name. LambdaClassRewriter later looks call sites up in the filled map
 * from getLambdas, so this pass must finish first.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.ClassInformation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Collects the lambda call sites of a class whose functional interface is persistent and whose
 * implementation is a method of the class itself: an instance method called on the enclosing
 * this, or a static method that captures nothing. All other call sites stay as they are.
 */
final class LambdaCollector extends ClassVisitor {

    private static final String LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory";

    private final ClassInformation classInformation;
    /**
     * LinkedHashMap keeps the order of discovery, which matches the numbering Lambda0, Lambda1 and
     * so on.
     */
    private final Map<String, LambdaInnerClassInfo> lambdas = new LinkedHashMap<>();
    private String className;

    LambdaCollector(ClassInformation classInformation) {
        super(Opcodes.ASM9);
        this.classInformation = classInformation;
    }

    /**
     * The key under which LambdaClassRewriter finds a call site again, or null for a call site
     * that is no lambda of a persistent interface implemented in the class itself.
     */
    static String key(ClassInformation classInformation, String className, String name, String descriptor,
            Handle bootstrapMethodHandle, Object[] bootstrapMethodArguments) {
        // Only LambdaMetafactory call sites count, and only when classInformation reports the
        // produced type, the descriptor's return type, as persistent.
        if (!LAMBDA_METAFACTORY.equals(bootstrapMethodHandle.getOwner())
                || !classInformation.isPersistentClass(Type.getReturnType(descriptor).getInternalName())) {
            return null;
        }
        // For LambdaMetafactory the second static argument is the implementation method handle,
        // and its owner must be this very class.
        Handle implementation = (Handle) bootstrapMethodArguments[1];
        if (!implementation.getOwner().equals(className)) {
            return null;
        }
        Type[] captured = Type.getArgumentTypes(descriptor);
        // Person's greeting has descriptor (Lcalnolio/example/Person;)Lcalnolio/example/Greeting;
        // and an instance implementation, so it is accepted. The formal greeting,
        // ()Lcalnolio/example/Greeting; with a static implementation, is also accepted. A static
        // lambda that captures a local is rejected.
        boolean isInstanceMethod = implementation.getTag() == Opcodes.H_INVOKEVIRTUAL
                || implementation.getTag() == Opcodes.H_INVOKESPECIAL
                || implementation.getTag() == Opcodes.H_INVOKEINTERFACE;
        boolean capturesThis = captured.length > 0 && captured[0].getSort() == Type.OBJECT
                && captured[0].getInternalName().equals(className);
        boolean isStaticWithoutCapture = implementation.getTag() == Opcodes.H_INVOKESTATIC && captured.length == 0;
        if (!(isInstanceMethod && capturesThis) && !isStaticWithoutCapture) {
            return null;
        }
        // Call sites with the same interface method, captures and implementation share one key,
        // and therefore one generated class.
        return name + descriptor + implementation.getName() + implementation.getDesc();
    }

    Map<String, LambdaInnerClassInfo> getLambdas() {
        return lambdas;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // This visitor has no delegate, so method bodies are only inspected.
        return new MethodVisitor(Opcodes.ASM9) {
            @Override
            public void visitInvokeDynamicInsn(String indyName, String indyDescriptor, Handle bootstrapMethodHandle,
                    Object... bootstrapMethodArguments) {
                String key = key(classInformation, className, indyName, indyDescriptor, bootstrapMethodHandle, bootstrapMethodArguments);
                // The name uses the map size before insertion, so the first lambda found is
                // Lambda0 and the second is Lambda1.
                if (key != null && !lambdas.containsKey(key)) {
                    lambdas.put(key, new LambdaInnerClassInfo(className, "Lambda" + lambdas.size(), indyName, indyDescriptor,
                            bootstrapMethodArguments));
                }
            }
        };
    }
}
