/*
 * Holds what LambdaCollector read from one invokedynamic call site. From that it derives the names
 * and descriptors the rewriter and the generators need: the generated class name, the erased and
 * instantiated interface method types, the implementation handle and the constructor descriptor.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * One lambda call site of a persistent interface, and the class that replaces it.
 * @see LambdaCollector
 */
final class LambdaInnerClassInfo {

    /**
     * The internal name of the class containing the call site, e.g. calnolio/example/Person.
     */
    private final String outerClassName;
    /**
     * A simple suffix such as Lambda0; the full name joins it to the outer class with $.
     */
    private final String newInnerClassName;
    private final String interfaceMethodName;
    /**
     * The type of the call site: the captured values, returning the functional interface.
     */
    private final String callSiteDesc;
    /**
     * The erased interface method descriptor, taken from the first bootstrap argument.
     */
    private final String interfaceDesc;
    /**
     * The instantiated method descriptor, taken from the third bootstrap argument, with the
     * concrete types the lambda is used at.
     */
    private final String genericInterfaceDesc;
    private final Handle lambdaMethod;

    LambdaInnerClassInfo(String outerClassName, String newInnerClassName, String interfaceMethodName, String callSiteDesc,
            Object[] bootstrapArguments) {
        this.outerClassName = outerClassName;
        this.newInnerClassName = newInnerClassName;
        this.interfaceMethodName = interfaceMethodName;
        this.callSiteDesc = callSiteDesc;
        this.interfaceDesc = ((Type) bootstrapArguments[0]).getDescriptor();
        this.lambdaMethod = (Handle) bootstrapArguments[1];
        this.genericInterfaceDesc = ((Type) bootstrapArguments[2]).getDescriptor();
    }

    String getOuterClassName() {
        return outerClassName;
    }

    String getNewInnerClassName() {
        return newInnerClassName;
    }

    String getFullQualifiedNewInnerClassName() {
        return outerClassName + "$" + newInnerClassName;
    }

    /**
     * The call site returns the functional interface, so its internal name comes from the
     * descriptor's return type.
     */
    String getInterfaceClassName() {
        return Type.getReturnType(callSiteDesc).getInternalName();
    }

    String getInterfaceMethodName() {
        return interfaceMethodName;
    }

    String getInterfaceDesc() {
        return interfaceDesc;
    }

    String getGenericInterfaceDesc() {
        return genericInterfaceDesc;
    }

    String getLambdaMethodName() {
        return lambdaMethod.getName();
    }

    String getLambdaMethodDesc() {
        return lambdaMethod.getDesc();
    }

    /**
     * The implementation is an instance method of the outer class, called on the enclosing this
     * that the call site captures first.
     */
    boolean usesEnclosingThis() {
        // Any tag other than H_INVOKESTATIC counts here. LambdaCollector admits such handles only
        // when the first capture is the enclosing class.
        return lambdaMethod.getTag() != Opcodes.H_INVOKESTATIC;
    }

    boolean containsCallToOuterClass() {
        return usesEnclosingThis();
    }

    /**
     * The types of the captured values after the enclosing this.
     */
    Type[] getLambdaParameters() {
        Type[] captured = Type.getArgumentTypes(callSiteDesc);
        // For Person's greeting the captures are (Person), so this returns an empty array. A
        // static lambda returns all its captures, which are none for the accepted ones.
        return usesEnclosingThis() ? Arrays.copyOfRange(captured, 1, captured.length) : captured;
    }

    /**
     * The generated class's constructor takes exactly what the call site consumes.
     */
    String getInnerClassCTorDesc() {
        // For Person's greeting this is (Lcalnolio/example/Person;)V.
        return Type.getMethodDescriptor(Type.VOID_TYPE, Type.getArgumentTypes(callSiteDesc));
    }
}
