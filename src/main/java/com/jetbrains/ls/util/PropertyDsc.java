/*
 * Pairs a property name with its getter and setter, as IntrospectionUtil builds them; the
 * property's type is taken from the getter.
 */
package com.jetbrains.ls.util;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * A bean property with both a getter and a setter.
 */
public class PropertyDsc {
  private final String name;
  private final Method readMethod;
  private final Method writeMethod;

  public PropertyDsc(String name, Method readMethod, Method writeMethod) {
    this.name = name;
    this.readMethod = readMethod;
    this.writeMethod = writeMethod;
  }

  public String getName() {
    return name;
  }

  public Method getReadMethod() {
    return readMethod;
  }

  public Method getWriteMethod() {
    return writeMethod;
  }

  public Class<?> getPropertyType() {
    return readMethod.getReturnType();
  }

  /**
   * Keeps type arguments, e.g. List<InfoMessage>, which ResponseMarshaller.readValue needs in
   * order to know the item class of a list.
   */
  public Type getGenericPropertyType() {
    return readMethod.getGenericReturnType();
  }
}
