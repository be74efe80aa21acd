/*
 * Checks a compiled class against the persistence rules while calling the ClassVisitor base
 * implementation for each overridden event, reporting each violation to the StatusUpdater with the
 * file and class name. visit must run first, since it records the class name and the type
 * variables that the field checks later use. visitMethod notes the three domain-ID methods and
 * wraps delete methods of PersistentResource subtypes in ASMDeleteMethodVisitor. visitField runs
 * the per-field checks, and visitEnd judges the domain-ID methods gathered along the way. All
 * class facts come from ClassInformation lookups keyed by internal names.
 */
package com.calnolio.imdb.imdbenhancer.ASM;

import com.calnolio.imdb.imdbenhancer.AbstractEnhancer;
import com.calnolio.imdb.imdbenhancer.ClassInformation;
import com.calnolio.imdb.imdbenhancer.FieldDescriptor;
import com.calnolio.imdb.imdbenhancer.file.FileWrapper;
import com.calnolio.imdb.imdbenhancer.status.StatusUpdater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ASMClassValidator extends ClassVisitor {

	/**
	 * A persistent class may extend Object directly without its superclass having to be
	 * persistent.
	 */
	private static final String OBJECT_INTERNAL_NAME = Type.getInternalName(Object.class);
	/**
	 * String and Class are accepted as member types and never count as persistent types.
	 */
	private static final Type STRING_TYPE = Type.getType(String.class);
	private static final Type CLASS_TYPE = Type.getType(Class.class);

	private final ClassInformation classInfo;
	private final FileWrapper fileWrapper;
	private final StatusUpdater statusUpdater;

	/**
	 * Type variable names from the class signature, each mapped to the internal name that
	 * isAllowedResolvedType checks; filled in visit and read by the field checks.
	 */
	private final Map<String, String> typeVariables = new HashMap<>();
	/**
	 * When true, isTypeVariable accepts every signature, so validateMember reports no non-array,
	 * non-collection field type as non-persistent.
	 */
	private final boolean looseTypeVariables;
	/**
	 * Set only for DomainIdentifiable classes; visitEnd requires all three methods or none.
	 */
	private boolean hasCreateDomainID;
	private boolean hasRemoveDomainID;
	private boolean hasRegisterDomainID;
	/**
	 * Slash-separated internal name of the visited class, set in visit and used by every check and
	 * report.
	 */
	private String className;

	ASMClassValidator(FileWrapper fileWrapper, ClassInformation classInfo, StatusUpdater statusUpdater,
			boolean looseTypeVariables) {
		super(Opcodes.ASM9);
		this.fileWrapper = fileWrapper;
		this.classInfo = classInfo;
		this.statusUpdater = statusUpdater;
		this.looseTypeVariables = looseTypeVariables;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		className = name;
		// Filled before any field is visited, because isTypeVariable and isAllowedResolvedType
		// look up field signatures in this map.
		typeVariables.putAll(TypeVariableCollector.parseTypeVariables(signature));
		// A persistent class that is not an interface, enum or deeply immutable must extend either
		// Object or another persistent class.
		if (isPersistentClassName() && !classInfo.isInterface(className) && !classInfo.isDeeplyImmutableClass(className)
				&& !classInfo.isPersistentClass(superName) && !superName.equals(OBJECT_INTERNAL_NAME)
				&& !classInfo.isEnum(className)) {
			this.reportError("Die Superklasse einer persistenten Klasse muss auch persistent sein ("
					+ superName + ")!");
		}
		// RAM or Disc on the class itself is only accepted if the class is both immutable and
		// encodable.
		if (classInfo.isDiscClass(name) || classInfo.isRamClass(name)) {
			if (!classInfo.isImmutableClass(name) || !classInfo.isEncodableClass(name)) {
				this.reportError("Die Annotationen @RAM und @Disc sind nur an immutable Encodable-Klassen erlaubt!");
			}
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
			String[] exceptions) {
		// Only exact descriptors count: createDomainID takes no arguments and returns int, and the
		// other two take none and return void; overloads with other descriptors are ignored.
		if (classInfo.isDomainIdentifiableClass(className)) {
			if (name.equals("createDomainID") && descriptor.equals("()I")) {
				hasCreateDomainID = true;
			} else if (name.equals("removeDomainID") && descriptor.equals("()V")) {
				hasRemoveDomainID = true;
			} else if (name.equals("registerDomainID") && descriptor.equals("()V")) {
				hasRegisterDomainID = true;
			}
		}

		Set<String> superClassesAndInterfaces = classInfo.getSuperClassesAndInterfaces(className);
		// A non-generic, no-argument void delete in a PersistentResource subtype is inspected by
		// ASMDeleteMethodVisitor, which gets this validator for reporting.
		if (superClassesAndInterfaces.contains("calnolio/api/rest/PersistentResource") && name.equals("delete")
				&& (signature == null) && descriptor.equals("()V")) {
			return new ASMDeleteMethodVisitor(this, superClassesAndInterfaces,
					super.visitMethod(access, name, descriptor, null, exceptions));
		} else {
			return super.visitMethod(access, name, descriptor, signature, exceptions);
		}
	}

	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		Type type = Type.getType(descriptor);
		// A static field is reported only if isPersistentType accepts its type.
		boolean isStaticField = ((access & Opcodes.ACC_STATIC) > 0);
		if (isStaticField) {
			if (isPersistentType(type)) {
				this.reportMemberError(name, "Statische Member d\u00fcrfen keine persistenten Typen sein!");
			}
		}

		if (isPersistentClassName()) {
			boolean isTransientField = (access & Opcodes.ACC_TRANSIENT) != 0;
			// Transient fields in persistent classes are rejected, except fields whose descriptor
			// is the one compared here.
			if (isTransientField && !"Lln/imdb/caching/TransientCache;".equals(type.getDescriptor())) {
				this.reportMemberError(name, "Transiente Member sind in persistenten Klassen nicht erlaubt!");
			}
		}

		// The RAM and Disc flags come from ClassInformation field data for this class; the field's
		// own type must then be encodable and immutable.
		if (isDiscAnnotatedField(className, name) || isRamAnnotatedField(className, name)) {
			if (!classInfo.isEncodableClass(type.getInternalName()) || !classInfo.isImmutableClass(type.getInternalName())) {
				this.reportMemberError(name, "Die Annotationen @RAM und @Disc sind nur an Membern von Klassen mit der Eigenschaft 'immutable Encodable' erlaubt!");
			}
		}

		// validateMember also returns at once for non-persistent classes.
		if (AbstractEnhancer.isValidMember(access)) {
			this.validateMember(access, type, signature, name);
		}

		return super.visitField(access, name, descriptor, signature, value);
	}

	@Override
	public void visitEnd() {
		// Declaring any of the methods outside an interface is an error.
		if (hasCreateDomainID || hasRemoveDomainID || hasRegisterDomainID) {
			if (!classInfo.isInterface(className)) {
				this.reportError("Die Methoden eines DomainIdentifiables d\u00fcrfen nur in Interfaces implementiert werden!");
			}
		}
		// A partial set is reported: with create and remove but no register, the first test gives
		// false and the second gives true.
		if (hasCreateDomainID != hasRemoveDomainID || hasRemoveDomainID != hasRegisterDomainID) {
			this.reportError("Die Methoden eines DomainIdentifiables m\u00fcssen immer alle im selben Interface implementiert werden!");
		}
		super.visitEnd();
	}

	/**
	 * Package-private accessor; it returns null until visit has run.
	 */
	String getClassName() {
		return className;
	}

	private void validateMember(int access, Type type, String signature, String name) {
		if (!isPersistentClassName()) {
			return;
		}

		if (name.equals("this$0")) {
			// ignore because it is only an reference to the outer class
			return;
		}

		boolean isPrivate = ((access & Opcodes.ACC_PRIVATE) != 0);
		// Fields named val$ followed by anything are accepted even when they are not private.
		boolean isImplicitSynthetic = name.startsWith("val$");
		if (!isPrivate && !isImplicitSynthetic) {
			reportMemberError(name, "Member von persistenten Klassen m\u00fcssen private sein!");
		}

		// check member name does not exist in any of the superclasses
		String superClassName = classInfo.getSuperClassName(className);
		while (superClassName != null) {

			if (getFieldNames(superClassName).contains(name)) {
				this.reportMemberError(name, "Member von persistenten Klassen d\u00fcrfen nicht den gleichen Namen "
						+ "wie Member in ihren Superklassen haben!");
			}
			superClassName = classInfo.getSuperClassName(superClassName);
		}

		// The branches are exclusive: arrays are always rejected, persistent collections need
		// allowed generic arguments, and any other type must pass isAllowedType or be a type
		// variable of the class.
		if (ASMEnhancer.isArray(type)) {
			this.reportMemberError(name, "In persistenten Klassen sind Arrays als Member nicht erlaubt!");
		} else if (ASMEnhancer.isPersistentCollection(type)) {
			if (!isPersistentCollection(signature)) {
				this.reportMemberError(name, "Persistente Collections/Maps m\u00fcssen generisch vom Typ einer persistenten Klasse sein!");
			}
		} else {
			if (!isAllowedType(type) && !isTypeVariable(signature)) {
				String internalName = type.getInternalName();
				// Base interfaces are exempt. Otherwise the message separates a type that is known
				// or whose class name starts with java from a type ClassInformation has no data
				// on.
				if (!ASMEnhancer.isBaseInterface(classInfo, internalName)) {
					if (classInfo.containsInformation(internalName)
							|| type.getClassName().startsWith("java")
					) {
						this.reportMemberError(name, "Der Variablentyp ist nicht persistent!\n(Weitere Informationen siehe Hilfe)");
					} else {
						this.reportMemberError(name, "ClassNotFoundException: Der Variablentyp ist nicht bekannt!");
					}
				}
			}
		}
	}

	private void reportMemberError(String memberName, String reason) {
		statusUpdater.addErrorMember(fileWrapper, className, memberName, reason);
	}

	void reportError(String reason) {
		statusUpdater.addError(fileWrapper, className, reason);
	}

	private Set<String> getFieldNames(String baseClassName) {
		Set<String> names = new HashSet<>();
		for (FieldDescriptor field : classInfo.getFields(baseClassName)) {
			names.add(field.getName());
		}
		return names;
	}

	/**
	 * Returns the flag of the first field with this name, or false if the class has no such field.
	 */
	private boolean isRamAnnotatedField(String className, String fieldName) {
		for (FieldDescriptor field : classInfo.getFields(className)) {
			if (field.getName().equals(fieldName))
				return field.isRamAnnotated();
		}
		return false;
	}

	private boolean isDiscAnnotatedField(String className, String fieldName) {
		for (FieldDescriptor field : classInfo.getFields(className)) {
			if (field.getName().equals(fieldName))
				return field.isDiscAnnotated();
		}
		return false;
	}

	private boolean isPersistentClassName() {
		return this.classInfo.isPersistentClass(this.className);
	}

	/**
	 * @return true if the signature of the type variable is valid
	 */
	private boolean isTypeVariable(String signature) {
		if (looseTypeVariables) {
			return true;
		}

		// A type variable signature has the form T name semicolon; for example TE; becomes E by
		// dropping the first and last characters, and E must be declared on the class.
		if (signature != null && signature.startsWith("T")) {
			String signatureTypeVariable = signature.substring(1, signature.length() - 1);
			return typeVariables.containsKey(signatureTypeVariable);
		}
		return false;
	}

	private boolean isPersistentType(Type type) {
		// Primitives, boxed types, String, Class and enums are never persistent; otherwise
		// ClassInformation decides after any generic suffix is cut off.
		if (ASMEnhancer.isPrimitive(type) || ASMEnhancer.isBoxedType(type) || type.equals(STRING_TYPE)
				|| type.equals(CLASS_TYPE)) {
			return false;
		} else {
			String internalName = type.getInternalName();
			// strip generics
			int index = internalName.indexOf("<");
			if (index != -1) {
				internalName = internalName.substring(0, index);
			}
			if (classInfo.isEnum(internalName)) {
				return false;
			} else if (!classInfo.isPersistentClass(internalName)) {
				return false;
			}
		}
		return true;
	}

	private boolean isPersistentCollection(String signature) {
		if (signature == null) {
			return false;
		}

		// The signature is parsed to pick the collection kind, and a type that is none of the four
		// kinds makes this throw.
		Type type = Type.getType(signature);
		if (ASMEnhancer.isPersistentList(type) || ASMEnhancer.isPersistentSet(type) || ASMEnhancer.isPersistentIndex(type)) {
			return hasAllowedTypeArgument(signature);
		} else if (ASMEnhancer.isPersistentMap(type)) {
			return hasAllowedTypeArgument(signature);
		}

		throw new RuntimeException("unknown persistent collection: " + signature);
	}

	private boolean isAllowedType(Type type) {
		if (ASMEnhancer.isPrimitive(type) || ASMEnhancer.isBoxedType(type) || type.equals(STRING_TYPE)
				|| type.equals(CLASS_TYPE)) {
			return true;
		} else {
			String internalName = type.getInternalName();
			// strip generics
			int index = internalName.indexOf("<");
			if (index != -1) {
				internalName = internalName.substring(0, index);
			}

			// Accepted in order: persistent classes and enums, then classes that are both
			// encodable and immutable, then deeply immutable classes and the one named type.
			if (classInfo.isPersistentClass(internalName) || classInfo.isEnum(internalName)) {
				return true;
			} else if (classInfo.isEncodableClass(internalName) && classInfo.isImmutableClass(internalName)) {
				return true;
			} else if (classInfo.isDeeplyImmutableClass(internalName) || "ln/base_data/DataType".equals(internalName)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasAllowedTypeArgument(String signature) {
		// Every class type found in the signature must be allowed directly or, if it names a class
		// type variable, through its resolved name.
		return ClassTypeMatchVisitor.allClassTypesMatch(signature, t -> isAllowedType(t) || isAllowedResolvedType(t));
	}

	private boolean isAllowedResolvedType(Type type) {
		String internalName = type.getInternalName();
		// Only a type variable's name yields a resolved name; any other internal name gives null
		// and is not allowed.
		String resolvedTypeName = typeVariables.get(internalName);
		if (resolvedTypeName == null) {
			return false;
		}
		return isAllowedType(Type.getObjectType(resolvedTypeName));
	}
}
