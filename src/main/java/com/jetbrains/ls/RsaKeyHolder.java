package com.jetbrains.ls;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RsaKeyHolder {
  public static BigInteger constantH;
  public static BigInteger constantG;
  public static final PublicKey firstPublicKey;
  public static final BigInteger firstModulus;
  public static final BigInteger firstExponent;
  public static final PublicKey secondPublicKey;
  public static final BigInteger secondModulus;
  public static final BigInteger secondExponent;
  private static String text;

  public static void setText(String value) {
    text = value;
  }

  public static String getText() {
    return text;
  }

  private static final Object[] valueCache = new Object[7];

  private static final String[] nameCache = new String[7];

  private static int decodeString(long id) {
    int index = (int)(id >>> 46);
    if (nameCache[index] != null) {
      return index;
    }
    Object value = valueCache[index];
    if (!(value instanceof String)) {
      return index;
    }
    int seed = 0;
    switch ((int)((id >>> 42) & 0x3fL)) {
      case 0: {
        seed = 54;
        break;
      }
      case 1: {
        seed = 16;
        break;
      }
      case 2: {
        seed = 2;
        break;
      }
      case 3: {
        seed = 6;
        break;
      }
      case 4: {
        seed = 63;
        break;
      }
      case 5: {
        seed = 29;
        break;
      }
      case 6: {
        seed = 58;
        break;
      }
      case 7: {
        seed = 55;
        break;
      }
      case 8: {
        seed = 33;
        break;
      }
      case 9: {
        seed = 37;
        break;
      }
      case 10: {
        seed = 36;
        break;
      }
      case 11: {
        seed = 4;
        break;
      }
      case 12: {
        seed = 40;
        break;
      }
      case 13: {
        seed = 14;
        break;
      }
      case 14: {
        seed = 53;
        break;
      }
      case 15: {
        seed = 45;
        break;
      }
      case 16: {
        seed = 51;
        break;
      }
      case 17: {
        seed = 5;
        break;
      }
      case 18: {
        seed = 49;
        break;
      }
      case 19: {
        seed = 41;
        break;
      }
      case 20: {
        seed = 59;
        break;
      }
      case 21: {
        seed = 21;
        break;
      }
      case 22: {
        seed = 43;
        break;
      }
      case 23: {
        seed = 32;
        break;
      }
      case 24: {
        seed = 10;
        break;
      }
      case 25: {
        seed = 19;
        break;
      }
      case 26: {
        seed = 23;
        break;
      }
      case 27: {
        seed = 28;
        break;
      }
      case 28: {
        seed = 11;
        break;
      }
      case 29: {
        seed = 48;
        break;
      }
      case 30: {
        seed = 56;
        break;
      }
      case 31: {
        seed = 1;
        break;
      }
      case 32: {
        seed = 20;
        break;
      }
      case 33: {
        seed = 57;
        break;
      }
      case 34: {
        seed = 9;
        break;
      }
      case 35: {
        seed = 44;
        break;
      }
      case 36: {
        seed = 27;
        break;
      }
      case 37: {
        seed = 30;
        break;
      }
      case 38: {
        seed = 13;
        break;
      }
      case 39: {
        seed = 18;
        break;
      }
      case 40: {
        seed = 12;
        break;
      }
      case 41: {
        seed = 38;
        break;
      }
      case 42: {
        seed = 24;
        break;
      }
      case 43: {
        seed = 35;
        break;
      }
      case 44: {
        seed = 39;
        break;
      }
      case 45: {
        seed = 8;
        break;
      }
      case 46: {
        seed = 47;
        break;
      }
      case 47: {
        seed = 25;
        break;
      }
      case 48: {
        seed = 31;
        break;
      }
      case 49: {
        seed = 42;
        break;
      }
      case 50: {
        seed = 26;
        break;
      }
      case 51: {
        seed = 50;
        break;
      }
      case 52: {
        seed = 22;
        break;
      }
      case 53: {
        seed = 17;
        break;
      }
      case 54: {
        seed = 7;
        break;
      }
      case 55: {
        seed = 0;
        break;
      }
      case 56: {
        seed = 60;
        break;
      }
      case 57: {
        seed = 3;
        break;
      }
      case 58: {
        seed = 46;
        break;
      }
      case 59: {
        seed = 15;
        break;
      }
      case 60: {
        seed = 52;
        break;
      }
      case 61: {
        seed = 61;
        break;
      }
      case 62: {
        seed = 34;
        break;
      }
      default: {
        seed = 62;
      }
    }
    int[] seeds = new int[6];
    for (int i = 0; i < seeds.length; i++) {
      int s = (int)((id >>> (7 * (5 - i))) & 0x7fL) - seed;
      if (s < 0) {
        s += 128;
      }
      seeds[i] = s;
    }
    char[] chars = ((String)value).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int s = seeds[i % seeds.length];
      if (s == 0) {
        break;
      }
      chars[i] ^= s;
    }
    nameCache[index] = new String(chars);
    return index;
  }

  private static void clearCache() {
    valueCache[0] = "";
    valueCache[1] = "";
    valueCache[2] = "";
    valueCache[3] = "";
    valueCache[4] = "";
    valueCache[5] = "";
    valueCache[6] = "";
  }

  private static Class loadClass(long id) {
    int index = decodeString(id);
    Object value = valueCache[index];
    try {
      if (value instanceof String) {
        Class loaded = Class.forName(nameCache[index]);
        valueCache[index] = loaded;
        return loaded;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class)value;
  }

  private static Field findField(Class cls, String fieldName, Class fieldType) {
    Field[] fields = cls.getDeclaredFields();
    for (Field f : fields) {
      if (f.getName().equals(fieldName) && f.getType() == fieldType) {
        return f;
      }
    }
    return null;
  }

  private static Field findFieldInInterfaces(Class cls, String fieldName, Class fieldType) {
    Field result = findField(cls, fieldName, fieldType);
    if (result != null) {
      return result;
    }
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  private static Field resolveField(long id) {
    int index = decodeString(id);
    Object value = valueCache[index];
    if (!(value instanceof String)) {
      return (Field)value;
    }
    String desc = nameCache[index];
    int p0 = desc.indexOf('\b');
    Class recv = loadClass(Long.parseLong(desc.substring(0, p0), 36));
    int p1 = desc.indexOf('\b', p0 + 1);
    String fieldName = desc.substring(p0 + 1, p1);
    Class fieldType = loadClass(Long.parseLong(desc.substring(p1 + 1), 36));
    Class current = recv;
    while (true) {
      Field result = findField(current, fieldName, fieldType);
      if (result != null) {
        valueCache[index] = result;
        return result;
      }
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
          if (result != null) {
            valueCache[index] = result;
            return result;
          }
        }
      }
      // Reached java.lang.Object without a match.
      if (current.getName().equals("java.lang.Object")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException").append(" in ");
        buffer.append(recv.getName()).append(' ').append(fieldType.getName());
        buffer.append(' ').append(fieldName);
        throw new RuntimeException(buffer.toString());
      }
      current = current.getSuperclass();
      if (current == null) {
        current = loadClass(333868687614113L);
      }
    }
  }

  private static Method findMethod(Class cls, String methodName, Class returnType, int argc, Class[] argTypes) {
    Method[] methods = cls.getDeclaredMethods();
    for (Method m: methods) {
      if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
        Class[] ptypes = m.getParameterTypes();
        if (ptypes.length == argc) {
          boolean good = true;
          for (int i=0; i<argc; i++) {
            if (ptypes[i] != argTypes[i]) {
              good = false;
              break;
            }
          }
          if (good)
            return m;
        }
      }
    }
    return null;
  }

  private static Method findMethodInInterfaces(Class cls, String methodName, Class returnType, int argc, Class[] argTypes) {
    Method result = findMethod(cls, methodName, returnType, argc, argTypes);
    if (result != null) {
      return result;
    }
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        result = findMethodInInterfaces(interfaces[i], methodName, returnType, argc, argTypes);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  private static Method resolveMethod(long id) {
    int index = decodeString(id);
    Object value = valueCache[index];
    if (!(value instanceof String)) {
      return (Method)value;
    }
    String desc = nameCache[index];
    int p0 = desc.indexOf('\b');
    Class recv = loadClass(Long.parseLong(desc.substring(0, p0), 36));
    int p1 = desc.indexOf('\b', p0 + 1);
    String mName = desc.substring(p0 + 1, p1);
    int argc = -1;
    int p2 = p1;
    do {
      argc += 1;
      p2 += 1;
    } while ((p2 = desc.indexOf('\b', p2)) > -1);
    Class[] argTypes = new Class[argc-1];
    Class returnType = null;
    int p3;
    int p4 = p1 + 1;
    for (int i=0; i < argc; i++) {
       p3 = desc.indexOf('\b', p4);
       returnType = loadClass(Long.parseLong(desc.substring(p4, p3), 36));
       if (i < argc-1) {
         argTypes[i] = returnType;
       }
       p4 = p3 + 1;
    }
    Class current = recv;
    while (true) {
      Method result = findMethod(current, mName, returnType, argc-1, argTypes);
      if (result != null) {
        valueCache[index] = result;
        return result;
      }
      if (current.getName().equals("java.lang.Object")) {
        break;
      }
      current = current.getSuperclass();
      if (current == null) {
        current = loadClass(333868687614113L);
        break;
      }
    }

    current = recv;
    while (true) {
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          Method result = findMethodInInterfaces(interfaces[i], mName, returnType, argc-1, argTypes);
          if (result != null) {
            valueCache[index] = result;
            return result;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) {
        break;
      }
      current = current.getSuperclass();
      if (current == null) {
        current = loadClass(333868687614113L);
      }
    }

    // No match in the class hierarchy or its interfaces.
    StringBuffer buffer = new StringBuffer();
    buffer.append("NoSuchMethodException").append(" in ");
    buffer.append(recv.getName()).append(' ').append(returnType.getName());
    buffer.append(' ').append(mName).append('(');
    for (int i = 0; i < argc-1;) {
      buffer.append(argTypes[i].getName());
      if (++i < argc-1)
        buffer.append("");
    }
    buffer.append(')');
    throw new RuntimeException(buffer.toString());
  }

  // The first character of the name selects the kind of handle to look up.
  private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long id) {
    char c = name.charAt(0);
    MethodHandle targetHandle = null;
    Field reportField = null;
    Method reportMethod = null;
    try {
      if (c == '\u00d0' || c == '\u00ec' || c == '\u00f4' || c == 'f') {
        Field field = resolveField(id);
        reportField = field;

        Class oc        = field.getDeclaringClass();
        String fname    = field.getName();
        Class ftype     = field.getType();

        if (c == '\u00d0') targetHandle = caller.findGetter(oc, fname, ftype);
        else if (c == '\u00ec') targetHandle = caller.findSetter(oc, fname, ftype);
        else if (c == '\u00f4') targetHandle = caller.findStaticGetter(oc, fname, ftype);
        else targetHandle = caller.findStaticSetter(oc, fname, ftype);
      } else {
        Method method   = resolveMethod(id);
        reportMethod = method;

        Class oc        = method.getDeclaringClass();
        String mname    = method.getName();
        MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (c == '\u00ee') targetHandle = caller.findVirtual(oc, mname, mtype);
        else if (c == '\u00de') targetHandle = caller.findStatic(oc, mname, mtype);
        else targetHandle = caller.findSpecial(oc, mname, mtype, oc);
      }
      return MethodHandles.dropArguments(targetHandle, type.parameterCount()-1, long.class);
    } catch (Exception e) {
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append("");
      builder.append(reportField != null ? reportField.toString() :
                     (reportMethod != null ? reportMethod.toString() : " null "));
      builder.append("");
      builder.append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      Long id = (Long) args[args.length-1];
      MethodHandle targetHandle = createHandle(caller, site, name, type, id.longValue());
      site.setTarget(MethodHandles.explicitCastArguments(targetHandle, type));
      return (Object) targetHandle.asSpreader(Object[].class, args.length).invoke(args);
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }

  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle targetHandle = MethodHandles.insertArguments(
        invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
        0, caller, site, name, type);
      site.setTarget(MethodHandles.explicitCastArguments(targetHandle, type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException("com/jetbrains/ls/a"+""+name+""+type.toString(), e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  // Decodes the packed hex values and builds the two RSA public keys from them.
  static {
    clearCache();
    String[] values = new String[6];
    int count = 0;
    String encoded = "";
    int encodedLength = ("").length();
    char chunkLength = '\u0005';
    int position = -1;
    setText("");
    int xorKey = 24;
    boolean lastPart = false;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: {
            mask = 112;
            break;
          }
          case 1: {
            mask = 47;
            break;
          }
          case 2: {
            mask = 35;
            break;
          }
          case 3: {
            mask = 78;
            break;
          }
          case 4: {
            mask = 112;
            break;
          }
          case 5: {
            mask = 120;
            break;
          }
          default: {
            mask = 23;
          }
        }
        chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
        index++;
      } while (index < chars.length);
      values[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < encodedLength) {
        chunkLength = encoded.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      encoded = "";
      encodedLength = ("").length();
      chunkLength = '\u0080';
      position = -1;
      xorKey = 113;
      lastPart = true;
    }
    constantH = new BigInteger(values[4], 16);
    constantG = new BigInteger(values[0], 16);
    firstModulus = new BigInteger(values[5], 16);
    firstExponent = new BigInteger(values[2], 16);
    secondModulus = new BigInteger(values[3], 16);
    secondExponent = new BigInteger(values[2], 16);
    try {
      KeyFactory fac = createKeyFactory(values[1], 370415931796740L);
      firstPublicKey = createFirstPublicKey(fac, new RSAPublicKeySpec(firstModulus, firstExponent), 487545673479358L);
      secondPublicKey = createSecondPublicKey(fac, new RSAPublicKeySpec(secondModulus, secondExponent), 487545673479358L);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> linkCells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int i, Object v, LinkageError e) {
      linkCells.compareAndSet(i, null, new CallLinkage(v, e));
      return linkCells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object linkSite(MethodHandle bootstrap, Object... args) {
      try {
        Object cs = bootstrap.invokeWithArguments(args);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) cs).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object linkConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }

  private static KeyFactory createKeyFactory(String algorithm, long tag) {
    CallLinkage linked = CallLinkage.linkCells.get(0);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(0, CallLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", keyFactoryType()), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(0, null, e);
      }
    }
    try {
      return (KeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm, tag);
    } catch (Throwable e) {
      throw CallLinkage.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallLinkage linked = CallLinkage.linkCells.get(1);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(RsaKeyHolder.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType keyFactoryType() {
    return MethodType.methodType(KeyFactory.class, String.class, long.class);
  }

  private static PublicKey createFirstPublicKey(KeyFactory factory, KeySpec spec, long tag) {
    CallLinkage linked = CallLinkage.linkCells.get(2);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(2, CallLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", publicKeyType()), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(2, null, e);
      }
    }
    try {
      return (PublicKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, spec, tag);
    } catch (Throwable e) {
      throw CallLinkage.pass(e);
    }
  }

  private static MethodType publicKeyType() {
    return MethodType.methodType(PublicKey.class, KeyFactory.class, KeySpec.class, long.class);
  }

  private static PublicKey createSecondPublicKey(KeyFactory factory, KeySpec spec, long tag) {
    CallLinkage linked = CallLinkage.linkCells.get(3);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(3, CallLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", publicKeyType()), null);
      } catch (LinkageError e) {
        linked = CallLinkage.keep(3, null, e);
      }
    }
    try {
      return (PublicKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, spec, tag);
    } catch (Throwable e) {
      throw CallLinkage.pass(e);
    }
  }

  private static MethodHandle invokeBootstrapHandle() {
    CallLinkage linked = CallLinkage.linkCells.get(4);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(RsaKeyHolder.class, "", invokeBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = CallLinkage.keep(4, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallLinkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType invokeBootstrapType() {
    return MethodType.methodType(Object.class,
                                 MethodHandles.Lookup.class,
                                 MutableCallSite.class,
                                 String.class,
                                 MethodType.class,
                                 Object[].class);
  }
}
