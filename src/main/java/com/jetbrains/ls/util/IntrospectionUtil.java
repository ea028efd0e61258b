/*
 * Lists the bean properties of a class through java.beans introspection and caches the list per
 * class, so AbstractRequest.toString and ResponseMarshaller inspect each class once. A property is
 * kept only when it has a getter, RpcUtil.isActionPropertyIgnored does not flag its name, and a
 * public setter exists that takes the getter's type.
 */
package com.jetbrains.ls.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bean properties that requests and responses carry, in name order.
 */
public class IntrospectionUtil {
  private static final Map<Class<?>, List<PropertyDsc>> ourCache = new ConcurrentHashMap<>();

  public static List<PropertyDsc> getProperties(Class<?> beanClass) {
    // computeIfAbsent stores each class's list once; if introspection throws, nothing is cached
    // and the next call tries again.
    return ourCache.computeIfAbsent(beanClass, IntrospectionUtil::introspect);
  }

  private static List<PropertyDsc> introspect(Class<?> beanClass) {
    try {
      BeanInfo info = Introspector.getBeanInfo(beanClass);
      List<PropertyDsc> result = new ArrayList<>();
      for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
        Method read = descriptor.getReadMethod();
        Method write = descriptor.getWriteMethod();
        if (read == null || RpcUtil.isActionPropertyIgnored(descriptor.getName())) continue;
        // The setter the introspector pairs with a getter may take another type:
        // FloatingServerStateRequest has setTime(String) and setTime(DateTime), and the lookup by
        // the getter's type settles on setTime(String).
        if (write == null || write.getParameterTypes()[0] != read.getReturnType()) {
          write = findSetter(beanClass, descriptor.getName(), read.getReturnType());
        }
        // Getter-only properties, such as class from getClass, arrive here without a setter and
        // are dropped.
        if (write != null) result.add(new PropertyDsc(descriptor.getName(), read, write));
      }
      return Collections.unmodifiableList(result);
    }
    catch (IntrospectionException e) {
      throw new IllegalArgumentException("Cannot read the properties of " + beanClass, e);
    }
  }

  /**
   * A setter whose parameter matches the getter, when the bean has setters of several types.
   */
  private static Method findSetter(Class<?> beanClass, String name, Class<?> type) {
    try {
      return beanClass.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), type);
    }
    catch (NoSuchMethodException e) {
      // A missing setter is not an error; the property is simply left out.
      return null;
    }
  }
}
