/*
 * License record: plain fields with getters and setters, two constructors, and copy, which returns
 * a shallow field-by-field clone. clone does not call Object.clone directly. Instead it goes
 * through a call site that is linked on first use: a packed key is decoded into a class, field or
 * method descriptor, and the target is found by reflection. Decoded text and resolved members are
 * cached in two static arrays, and the call site and its handles are cached in CallLinkage cells.
 * Each is therefore worked out at most once, and later calls go straight to the linked target.
 */
package com.jetbrains.ls.data;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LicenseData implements Cloneable {
	String licenseId;
	String licenseeName;
	String licenseeType;
	String assigneeName;
	String assigneeEmail;
	String licenseRestriction;
	Boolean checkConcurrentUse;
	/**
	 * The list is stored as given; neither the setter nor copy duplicates it, so a copy shares it
	 * with the original.
	 */
	List<ProductData> products;
	String metadata;
	String hash;
	/**
	 * Being primitive, it is 0 after the no-argument constructor, while the Boolean fields start
	 * as null.
	 */
	int gracePeriodDays;

	/**
	 * The main constructor and setAutoProlongated keep this equal to autoProlongated; it has no
	 * accessor of its own.
	 */
	@Deprecated Boolean legacyAutoProlongated;
	Boolean autoProlongated;
	Boolean trial;
	Boolean aiAllowed;

	public LicenseData() {
	}

	public LicenseData(
			String licenseId,
			String licenseeName,
			String licenseeType,
			String assigneeName,
			String assigneeEmail,
			String licenseRestriction,
			Boolean checkConcurrentUse,
			Boolean isAutoProlongated,
			List<ProductData> products,
			String hash,
			int gracePeriodDays,
			String metadata,
			Boolean isTrial,
			Boolean isAIAllowed
	) {
		this.licenseId = licenseId;
		this.licenseeName = licenseeName;
		this.licenseeType = licenseeType;
		this.assigneeName = assigneeName;
		this.assigneeEmail = assigneeEmail;
		this.licenseRestriction = licenseRestriction;
		this.checkConcurrentUse = checkConcurrentUse;
		this.autoProlongated = isAutoProlongated;
		this.legacyAutoProlongated = isAutoProlongated;
		this.products = products;
		this.metadata = metadata;
		this.hash = hash;
		this.gracePeriodDays = gracePeriodDays;
		this.trial = isTrial;
		this.aiAllowed = isAIAllowed;
	}

	public LicenseData(
			String licenseId,
			String licenseeName,
			String assigneeName,
			String assigneeEmail,
			String licenseRestriction,
			Boolean checkConcurrentUse,
			Boolean isAutoProlongated,
			List<ProductData> products,
			String hash,
			int gracePeriodDays,
			String metadata
	) {
		// This shorter form leaves licenseeType, trial and aiAllowed null; its parameter list has
		// no licenseeType, so later arguments sit one place earlier than in the main constructor.
		this(licenseId, licenseeName, null, assigneeName, assigneeEmail, licenseRestriction, checkConcurrentUse,
		     isAutoProlongated, products, hash, gracePeriodDays, metadata, null, null);
	}

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getLicenseeName() {
		return licenseeName;
	}

	public void setLicenseeName(String licenseeName) {
		this.licenseeName = licenseeName;
	}

	public String getLicenseeType() {
		return licenseeType;
	}

	public void setLicenseeType(String licenseeType) {
		this.licenseeType = licenseeType;
	}

	public String getAssigneeName() {
		return assigneeName;
	}

	public void setAssigneeName(String assigneeName) {
		this.assigneeName = assigneeName;
	}

	public String getAssigneeEmail() {
		return assigneeEmail;
	}

	public void setAssigneeEmail(String assigneeEmail) {
		this.assigneeEmail = assigneeEmail;
	}

	public String getLicenseRestriction() {
		return licenseRestriction;
	}

	public void setLicenseRestriction(String licenseRestriction) {
		this.licenseRestriction = licenseRestriction;
	}

	public Boolean getCheckConcurrentUse() {
		return checkConcurrentUse;
	}

	public void setCheckConcurrentUse(Boolean checkConcurrentUse) {
		this.checkConcurrentUse = checkConcurrentUse;
	}

	public List<ProductData> getProducts() {
		return products;
	}

	public void setProducts(List<ProductData> products) {
		this.products = products;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getGracePeriodDays() {
		return gracePeriodDays;
	}

	public void setGracePeriodDays(int gracePeriodDays) {
		this.gracePeriodDays = gracePeriodDays;
	}

	public Boolean getAutoProlongated() {
		return autoProlongated;
	}

	public void setAutoProlongated(Boolean autoProlongated) {
		this.autoProlongated = autoProlongated;
		// Both flags are written here, so this setter cannot let them drift apart.
		this.legacyAutoProlongated = autoProlongated;
	}

	public Boolean getTrial() {
		return trial;
	}

	public void setTrial(Boolean trial) {
		this.trial = trial;
	}


	public Boolean getAiAllowed() {
		return aiAllowed;
	}

	public void setAiAllowed(Boolean aiAllowed) {
		this.aiAllowed = aiAllowed;
	}

	public LicenseData copy() {
		try {
			// Object.clone copies each field reference, so products is shared; the class is
			// Cloneable, so the AssertionError branch is not expected to run.
			return (LicenseData)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError("Can't clone LicenseData", e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Goes through callCloneSite with a fixed packed key, which reaches the linked target as
		// its last argument.
		return callCloneSite(this, 165609990086504L);
	}

	// Encoded constants, replaced by their resolved Class, Field or Method once looked up
	private static final Object[] resolved = new Object[3];
	// Decoded form of the encoded constants
	private static final String[] decoded = new String[3];

	// Decodes the constant whose index and XOR mask are packed into the key; returns the index
	private static int decode(long key) {
		// The top 18 bits of the key give the slot in resolved and decoded.
		int index = (int) (key >>> 46);
		// Each slot is decoded at most once; later calls reuse the cached text.
		if (decoded[index] != null) {
			return index;
		}
		Object value = resolved[index];
		// A slot that already holds its resolved Class, Field or Method needs no decoding.
		if (!(value instanceof String)) {
			return index;
		}
		int position = 0;
		int shift;
		// Bits 42 to 47 pick one of 64 offsets from the table below; the only value not listed,
		// 63, uses 2.
		switch ((int) (key >>> 42 & 63)) {
			case 0 -> shift = 59;
			case 1 -> shift = 41;
			case 2 -> shift = 53;
			case 3 -> shift = 51;
			case 4 -> shift = 46;
			case 5 -> shift = 43;
			case 6 -> shift = 23;
			case 7 -> shift = 18;
			case 8 -> shift = 39;
			case 9 -> shift = 45;
			case 10 -> shift = 27;
			case 11 -> shift = 25;
			case 12 -> shift = 58;
			case 13 -> shift = 31;
			case 14 -> shift = 1;
			case 15 -> shift = 44;
			case 16 -> shift = 12;
			case 17 -> shift = 26;
			case 18 -> shift = 50;
			case 19 -> shift = 48;
			case 20 -> shift = 55;
			case 21 -> shift = 38;
			case 22 -> shift = 60;
			case 23 -> shift = 11;
			case 24 -> shift = 42;
			case 25 -> shift = 6;
			case 26 -> shift = 13;
			case 27 -> shift = 17;
			case 28 -> shift = 9;
			case 29 -> shift = 22;
			case 30 -> shift = 36;
			case 31 -> shift = 16;
			case 32 -> shift = 54;
			case 33 -> shift = 40;
			case 34 -> shift = 20;
			case 35 -> shift = 10;
			case 36 -> shift = 32;
			case 37 -> shift = 14;
			case 38 -> shift = 49;
			case 39 -> shift = 33;
			case 40 -> shift = 62;
			case 41 -> shift = 19;
			case 42 -> shift = 52;
			case 43 -> shift = 37;
			case 44 -> shift = 56;
			case 45 -> shift = 34;
			case 46 -> shift = 30;
			case 47 -> shift = 15;
			case 48 -> shift = 4;
			case 49 -> shift = 63;
			case 50 -> shift = 7;
			case 51 -> shift = 35;
			case 52 -> shift = 61;
			case 53 -> shift = 5;
			case 54 -> shift = 24;
			case 55 -> shift = 57;
			case 56 -> shift = 3;
			case 57 -> shift = 0;
			case 58 -> shift = 29;
			case 59 -> shift = 21;
			case 60 -> shift = 8;
			case 61 -> shift = 47;
			case 62 -> shift = 28;
			default -> {
				shift = 2;
			}
		}
		int offset = shift;
		int[] mask = new int[6];

		int i;
		for (i = 0; i < 6; i++) {
			// The low 42 bits hold six 7-bit parts, taken from high to low. Each part minus the
			// offset, wrapped into 0..127, becomes one mask value; e.g. part 5 with offset 59
			// gives 5 - 59 + 128 = 74.
			int part = (int) (key >>> 7 * (5 - i) & 127);
			int maskValue = part - offset;
			if (maskValue < 0) {
				maskValue += 128;
			}
			mask[i] = maskValue;
		}

		char[] chars = ((String) value).toCharArray();

		for (i = 0; i < chars.length; i++) {
			// Mask values repeat every six characters, so the seventh character uses mask[0]
			// again.
			int maskValue = mask[i % mask.length];
			// A zero mask value stops decoding there, and the remaining characters are left
			// unchanged.
			if (maskValue == 0) {
				break;
			}
			chars[i] = (char) (chars[i] ^ maskValue);
		}

		// The decoded text goes into decoded, while resolved keeps the raw string until a resolve
		// method replaces it with the found Class, Field or Method.
		decoded[index] = new String(chars);
		return index;
	}

	private static void initConstants() {
		// Each of the three slots gets its raw string here; decode works only while a slot still
		// holds a String.
		resolved[0] = "";
		resolved[1] = "";
		resolved[2] = "";
	}

	private static Class resolveClass(long key) {
		// Decodes the key, loads the class named by the decoded text on first use, and caches the
		// Class in the same slot.
		int index = decode(key);
		Object value = resolved[index];
		Class type;
		try {
			if (value instanceof String) {
				type = Class.forName(decoded[index]);
				resolved[index] = type;
				return type;
			}
		} catch (Exception e) {
			// Any failure, such as an unknown class name, becomes an unchecked exception that
			// carries only the original's text.
			throw new RuntimeException(e.toString());
		}

		type = (Class)value;
		return type;
	}

	private static Field findDeclaredField(Class owner, String name, Class type) {
		// Only the class's own fields count, and both the name and the exact declared type must
		// match.
		Field[] fields = owner.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name) && fields[i].getType() == type) {
				return fields[i];
			}
		}

		return null;
	}

	private static Field findInterfaceField(Class owner, String name, Class type) {
		// Searches the type itself, then each superinterface depth-first, and returns the first
		// match.
		Field field;
		if ((field = findDeclaredField(owner, name, type)) != null) {
			return field;
		}
		Class[] interfaces;
		if ((interfaces = owner.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((field = findInterfaceField(interfaces[i], name, type)) != null) {
					return field;
				}
			}
		}

		return null;
	}

	// Resolves a field from a decoded "owner, name, type" descriptor, searching superclasses and interfaces
	private static Field resolveField(long key) {
		int index = decode(key);
		Object value = resolved[index];
		Field field;
		if (value instanceof String) {
			String descriptor = decoded[index];
			// The descriptor has three parts separated by the character with code 8: the owner's
			// key in base 36, the field name, and the type's key in base 36. Each key is resolved
			// with resolveClass.
			int separator = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			int start = separator + 1;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			start = end + 1;
			Class type = resolveClass(Long.parseLong(descriptor.substring(start), 36));
			Class current = owner;

			while (true) {
				// Walks from the owner up the superclass chain, checking at each level the class's
				// own fields first and then its interfaces.
				field = findDeclaredField(current, name, type);
				Field inherited;
				if (field != null) {
					resolved[index] = field;
					return field;
				}

				Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((inherited = findInterfaceField(interfaces[i], name, type)) != null) {
							resolved[index] = inherited;
							return inherited;
						}
					}
				}

				// The walk stops after java.lang.Object has been checked.
				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				// A type with no superclass, such as an interface, continues the walk from the
				// class that the fixed key resolves to.
				if (current == null) {
					current = resolveClass(96364733715948L);
				}
			}

			StringBuffer message;
			(message = new StringBuffer())
					.append("NoSuchFieldException in ")
					.append(owner.getName())
					.append(' ')
					.append(type.getName())
					.append(' ')
					.append(name);
			// With no match anywhere, an unchecked exception names the owner, the type and the
			// field.
			throw new RuntimeException(message.toString());
		} else {
			field = (Field)value;
			return field;
		}
	}

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		// Matches the name, the exact return type and the exact parameter types in order;
		// overloads with other types are skipped.
		Method[] methods = owner.getDeclaredMethods();

		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
				Class[] types;
				if ((types = methods[i].getParameterTypes()).length == parameterCount) {
					for (int j = 0; ; j++) {
						if (j >= parameterCount) {
							return methods[i];
						}

						if (types[j] != parameterTypes[j]) {
							break;
						}
					}
				}
			}
		}

		return null;
	}

	private static Method findInterfaceMethod(
			Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes
	) {
		Method method;
		// Like findInterfaceField: the type itself first, then its superinterfaces depth-first.
		if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
			return method;
		}
		Class[] interfaces;
		if ((interfaces = owner.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
					return method;
				}
			}
		}

		return null;
	}

	// Resolves a method from a decoded "owner, name, parameter types..., return type" descriptor
	private static Method resolveMethod(long key) {
		int index = decode(key);
		Object value = resolved[index];
		Method method;
		if (value instanceof String) {
			String descriptor = decoded[index];
			int separator = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			int start = separator + 1;
			int nameEnd = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, nameEnd);
			// Counts the type parts after the name, each of them ending with a code-8 separator
			// and the return type coming last. Two parameter types plus a return type give
			// typeCount 3 and parameterCount 2.
			int typeCount = -1;
			int position = nameEnd;

			do {
				typeCount++;
				position++;
			} while ((position = descriptor.indexOf(8, position)) > -1);

			int parameterCount;
			Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
			Class returnType = null;
			start = nameEnd + 1;

			int i;
			for (i = 0; i < typeCount; i++) {
				int end = descriptor.indexOf(8, start);
				// Every part is resolved in turn, so returnType ends up holding the last one,
				// which is the return type.
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}

				start = end + 1;
			}

			Class current = owner;

			while (true) {
				// First pass: the owner and its superclasses, looking only at the methods each
				// declares itself.
				method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
				Method inherited;
				if (method != null) {
					resolved[index] = method;
					return method;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				// When a type has no superclass, this pass ends after resolving the fixed key's
				// class.
				if (current == null) {
					resolveClass(96364733715948L);
					break;
				}
			}

			Class[] interfaces;
			// Second pass: the interfaces of each class in the chain, level by level from the
			// owner upward, continuing from the fixed key's class when a type has no superclass.
			current = owner;
			while (true) {
				if ((interfaces = current.getInterfaces()) != null) {
					for (i = 0; i < interfaces.length; i++) {
						Method inherited;
						if ((inherited = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
							resolved[index] = inherited;
							return inherited;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(96364733715948L);
				}
			}

			StringBuffer message;
			(message = new StringBuffer())
					.append("NoSuchMethodException in ")
					.append(owner.getName())
					.append(' ')
					.append(returnType.getName())
					.append(' ')
					.append(name)
					.append('(');

			for (i = 0; i < parameterCount; i++) {
				message.append(parameterTypes[i].getName());
				if (i + 1 < parameterCount) {
					message.append(", ");
				}
			}

			message.append(')');
			// With no match, an unchecked exception shows the full signature, e.g.
			// "NoSuchMethodException in A R name(P1, P2)".
			throw new RuntimeException(message.toString());
		} else {
			method = (Method)value;
			return method;
		}
	}

	// The first character of the kind selects the access: field get/set (static or not) or a virtual, static or special call
	private static MethodHandle resolveHandle(
			MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key
	) {
		// The first character of kind decides the handle: codes 223, 'W', 207 and 221 give a
		// getter, a setter, a static getter and a static setter of the resolved field.
		char operation = kind.charAt(0);
		Field field = null;
		Method method = null;

		MethodHandle result;
		try {
			MethodHandle handle;
			if (operation == 223 || operation == 'W' || operation == 207 || operation == 221) {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (operation == 223) {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if (operation == 'W') {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if (operation == 207) {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			} else {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// For methods, code 242 gives a virtual call, 162 a static call, and any other
				// character a special call with the owner as the caller class.
				if (operation == 242) {
					handle = lookup.findVirtual(owner, name, methodType);
				} else if (operation == 162) {
					handle = lookup.findStatic(owner, name, methodType);
				} else {
					handle = lookup.findSpecial(owner, name, methodType, owner);
				}
			}

			// The trailing long key argument is not passed to the target
			result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder message;
			(message = new StringBuilder())
					.append(e.getClass().getName())
					.append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ")
					.append(e.toString());
			// Lookup failures are rethrown unchecked, naming the exception, the member if one was
			// resolved, and the cause.
			throw new RuntimeException(message.toString());
		}

		return result;
	}

	// Links the call site to the resolved target on first use and performs the call
	private static Object linkAndInvoke(
			MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments
	) {
		try {
			// The key travels as the last call argument, so one site shape serves every member.
			MethodHandle handle = resolveHandle(
					lookup, site, kind, type, (Long)arguments[arguments.length - 1]
			);
			// Retargeting the site means later calls skip resolution and invoke the member
			// directly, cast to the site's type.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// This first call is still made from here: the collected arguments, key included, are
			// spread back out, and the handle drops the key.
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			// Any failure, checked or not, is passed on unchanged.
			throw rethrow(thrown);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
		// The site's first target is linkAndInvoke with lookup, site, kind and type bound in front
		// and the call's own arguments gathered into an Object[], so the first invocation links
		// the site.
		MutableCallSite site = new MutableCallSite(type);

		try {
			MethodHandle linker = linkHandle();
			site.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(linker.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type),
					type
			));
			return site;
		} catch (Exception e) {
			// A failure is wrapped with this class's internal name, the kind and the type.
			StringBuilder message = new StringBuilder().append("com/jetbrains/ls/data/LicenseData").append(" : ");
			throw new RuntimeException(message.append(kind).append(" : ").append(type.toString()).toString(), e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked generic cast lets any Throwable, checked or not, be thrown without being
		// declared.
		throw (T) thrown;
	}

	private static LicenseData callCloneSite(LicenseData target, long key) {
		// Cell 0 caches the clone call site; if linking fails, the LinkageError is cached instead,
		// and every later call throws that same error.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0, CallLinkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", cloneSiteType()), null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the target type to be exactly (LicenseData, long) returning
			// LicenseData, which is the type cloneSiteType supplies.
			return (LicenseData)((CallSite)linked.get()).getTarget().invokeExact(target, key);
		} catch (Throwable thrown) {
			throw CallLinkage.sneakyThrow(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle, or the linkage error its lookup produced; reflective
		// exceptions are first converted by failure.
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(
						1,
						MethodHandles.lookup().findStatic(LicenseData.class, "", bootstrapType()),
						null
				);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		// The usual three-argument bootstrap shape: lookup, name and type, returning a CallSite.
		Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType cloneSiteType() {
		// The clone site takes the object and the long key and returns a LicenseData.
		Class<?>[] parameters = new Class<?>[] {LicenseData.class, Long.TYPE};
		return MethodType.methodType(LicenseData.class, parameters);
	}

	private static MethodHandle linkHandle() {
		// Cell 2 caches the handle to the linking method, built the same way as the bootstrap
		// handle.
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(
						2,
						MethodHandles.lookup().findStatic(LicenseData.class, "", linkType()),
						null
				);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType linkType() {
		// Matches linkAndInvoke's parameters: lookup, site, kind, type and the collected
		// arguments.
		Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	static {
		// Fills the constant slots when the class initialises, before any clone can decode them.
		initConstants();
	}

	// Lazily linked call sites and handles, caching either the value or the linkage error
	private static final class CallLinkage {
		/**
		 * Three slots: 0 for the clone call site, 1 for the bootstrap handle, 2 for the linking
		 * handle.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
		/**
		 * Only one of value and error is meant to be used; get throws the error whenever it is
		 * set.
		 */
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps whichever entry was stored first, so racing threads all end up
			// with the same value or error.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object callSite(MethodHandle bootstrap, Object... arguments) {
			// The bootstrap's result must be a CallSite whose target type equals the requested
			// type in arguments[2]. Errors pass through unchanged, and any other Throwable becomes
			// a BootstrapMethodError.
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			// A LinkageError cause is returned as it is. Otherwise the exception maps to
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and to
			// IncompatibleClassChangeError for anything else.
			if (thrown.getCause() instanceof LinkageError) {
				error = (LinkageError)thrown.getCause();
			} else {
				error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				// The new error's cause is the original's cause when there is one, else the
				// original exception itself.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			}

			return error;
		}

		static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// Same unchecked cast as rethrow, used to pass on failures from the linked call.
			throw (T) thrown;
		}
	}
}
