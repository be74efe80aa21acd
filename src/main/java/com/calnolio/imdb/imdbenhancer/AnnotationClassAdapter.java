/*
 * Scans one compiled class with ASM and records what the enhancer needs about it: marker
 * interfaces, the direct superclass, class annotations, the Disc and RAM annotations of each
 * field, the access flags of each method, and whether the class was already enhanced. `check` runs
 * a new adapter through `ClassReader.accept`, which calls `visit` first and then
 * `visitAnnotation`, `visitField` and `visitMethod`, so the getters only hold results after that
 * pass. Interfaces, enums and classes with a constructor that takes a `LogConstructorElement`
 * parameter report `wasNotEnhanced()` as false.
 */
package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.file.FileWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Detects if a class has {@code ln.imdb.Persistent}, {@code ln.imdb.persistent.PersistentObject} or
 * {@code com.calnolio.identifiable.server.model.DomainIdentifiable} annotations or
 * extends {@code ln.imdb.persistent.DefaultPersistentObject}
 */
public class AnnotationClassAdapter extends ClassVisitor {

	/**
	 * An adapter that never visited a class: all flags are false, the names are null,
	 * `getInterfaceNames` returns an empty array and `wasNotEnhanced` returns true.
	 */
	public static final AnnotationClassAdapter EMPTY = new AnnotationClassAdapter();
	
	private boolean enhanced = false;
	private boolean persistent = false;
	private boolean domainIdentifiable = false;
	private boolean disc = false;
	private boolean ram = false;
	private boolean encodable = false;
	private boolean immutable = false;
	private boolean deeplyImmutable = false;
	private boolean enumFlag = false;
	private boolean interfaceFlag = false;
	private boolean objectGraph = false;
	private String className;
	private String superClassName;
	private String[] interfaceNames;
	/**
	 * Holds only the fields accepted by `AbstractEnhancer.isValidMember`, in the order the reader
	 * visits them.
	 */
	private final List<FieldDescriptor> fields = new ArrayList<>();
	private final Map<String, Integer> methodAccess = new HashMap<>();

	/**
	 * Closes the given stream when done. `SKIP_CODE` leaves method bodies unvisited, so only the
	 * class header, annotations, fields and method signatures reach this adapter.
	 */
	public static AnnotationClassAdapter check(InputStream clazz) throws IOException {
		try (InputStream in = clazz){
			ClassReader cr = new ClassReader(clazz);
			AnnotationClassAdapter classAdapter = new AnnotationClassAdapter();
			cr.accept(classAdapter, ClassReader.SKIP_CODE);
			return classAdapter;
		}
	}

	public static AnnotationClassAdapter check(@NotNull FileWrapper clazz) throws IOException {
		try (InputStream in = clazz.createInputStream()) {
			return check(in);
		}
	}
	
	private AnnotationClassAdapter() {
		super(Opcodes.ASM9);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.className = name;
		this.superClassName = superName;
		this.interfaceNames = interfaces;
		// Only a direct superclass of `java/lang/Enum` counts, so an enum constant with its own
		// body, compiled as a subclass of the enum, is not flagged.
		this.enumFlag = this.superClassName != null && this.superClassName.equals(Type.getInternalName(Enum.class));
		// The JVM also sets this bit on annotation types, so they count as interfaces here.
		this.interfaceFlag = (access & Opcodes.ACC_INTERFACE) > 0;

		// Only the interfaces named in this class file are checked; interfaces inherited through
		// the superclass are not seen.
		for (String ifaceName : this.interfaceNames) {
			if (ifaceName.equals("ln/imdb/persistent/PersistentObject")) {
				this.persistent = true;
			} else if (ifaceName.equals("com/calnolio/identifiable/server/model/DomainIdentifiable") ||
						ifaceName.equals("com/calnolio/sarah/server/model/DomainIdentifiable")) {
				this.domainIdentifiable = true;
			} else if (ifaceName.equals("ln/base_encode/Encodable")) {
				this.encodable = true;
			} else if (ifaceName.equals("com/calnolio/base/scotty/DeeplyImmutableBeamable")) {
				this.deeplyImmutable = true;
			}
		}

		if ("ln/imdb/persistent/DefaultPersistentObject".equals(this.superClassName)) {
			this.persistent = true;
		}
		// The `Encodable` interface itself also counts as encodable.
		if (this.className.equals("ln/base_encode/Encodable")) {
			this.encodable = true;
		}
		
		//interfaces and enums are treated as already enhanced so they are never enhanced
		if(isInterface() || isEnum()) {
			this.enhanced = true;
		}

		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		// Members rejected by `isValidMember` are passed on without being recorded.
		if(!AbstractEnhancer.isValidMember(access)) {
			return super.visitField(access, name, desc, signature, value);
		}

		FieldDescriptor descriptor = new FieldDescriptor(name, Type.getType(desc));
		this.fields.add(descriptor);
		// Wraps the downstream visitor so that annotations on this field set flags on the
		// descriptor already added to `fields`.
		return new FieldAnnotationVisitor(descriptor, super.visitField(access, name, desc, signature, value));
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		//did we detect a constructor with injected LogConstructorElement-parameter?
		//then we can be sure that the class was already enhanced and we do NOT want to enhance it again
		if(name.equals("<init>") && desc.contains("Lln/imdb/persistent/LogConstructorElement;")) {
			this.enhanced = true;
		}

		// Keyed by name only, so for overloaded methods the access flags of the last one visited
		// win.
		this.methodAccess.put(name, access);
		return super.visitMethod(access, name, desc, signature, exceptions);
	}

	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// These checks are independent, so one class can set several flags at once.
		if(desc.equals("Lln/imdb/Persistent;")) {
			this.persistent = true;
		}
		if(desc.equals("Lln/base_util/Immutable;")) {
			this.immutable = true;
		}
		if(desc.equals("Lln/base_data/Disc;")) {
			this.disc = true;
		}
		if(desc.equals("Lln/base_data/RAM;")) {
			this.ram = true;
		}
		if(desc.equals("Lln/imdb/snapshot/api/ObjectGraph;")) {
			this.objectGraph = true;
		}
		
		return super.visitAnnotation(desc, visible);
	}

	public List<FieldDescriptor> getFields() {
		return fields;
	}
	public boolean wasNotEnhanced() {
		return !enhanced;
	}
	public boolean isPersistentClass() {
		return persistent;
	}
	public boolean isDomainIdentifiableClass() {
		return domainIdentifiable;
	}
	public boolean isDiscClass() {
		return disc;
	}
	public boolean isRamClass() {
		return ram;
	}
	public boolean isEncodableClass() {
		return encodable;
	}
	public boolean isEnum() {
		return enumFlag;
	}
	public boolean isInterface() {
		return interfaceFlag;
	}
	public String getClassName() {
		return this.className;
	}
	public String getSuperClassName() {
		return this.superClassName;
	}
	/**
	 * Returns the array received from the reader, not a copy, or an empty array when `visit` never
	 * ran.
	 */
	public String[] getInterfaceNames() {
		if (interfaceNames == null) {
			return new String[]{};
		}
		return interfaceNames;
	}
	public boolean isObjectGraph() {
		return this.objectGraph;
	}
	public boolean isImmutableClass() {
		return this.immutable;
	}
	public boolean isDeeplyImmutableClass() {
		return this.deeplyImmutable;
	}

	/**
	 * The wildcard types keep callers from putting entries other than null through this reference.
	 */
	public Map<? extends String, ? extends Integer> getMethodAccess() {
		return methodAccess;
	}

	private static final class FieldAnnotationVisitor extends FieldVisitor {
		private FieldDescriptor descriptor;

		private FieldAnnotationVisitor(FieldDescriptor descriptor, FieldVisitor fieldVisitor) {
			super(Opcodes.ASM9, fieldVisitor);
			this.descriptor = descriptor;
		}

		@Override
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			// Updates the shared descriptor in place, so the entry in `fields` reflects the
			// annotation.
			if ("Lln/base_data/Disc;".equals(desc)) {
				this.descriptor.setDiscAnnotated(true);
			}
			if ("Lln/base_data/RAM;".equals(desc)) {
				this.descriptor.setRamAnnotated(true);
			}
			return super.visitAnnotation(desc, visible);
		}
	}
}
