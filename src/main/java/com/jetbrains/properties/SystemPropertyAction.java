package com.jetbrains.properties;

import com.jetbrains.core.common.runtime.env.callers.Caller;

import java.security.PrivilegedAction;
import java.util.Map;

final class SystemPropertyAction implements PrivilegedAction {
  final String propertyName;

  SystemPropertyAction(final String _propertyName) {
    propertyName = _propertyName;
  }

  /**
   * Returns either a single property value or the whole mapping.
   */
  public Object run() {
    final Caller[] aCallers = CallerTracker.currentCallers();
    final Map mRuntimePropertyMappings = (Map) PropertyOverrides.runtimePropertyMapping.get();
    // when callers are present the whole mapping is handed back
    if (aCallers != null) {
      return mRuntimePropertyMappings;
    }
    // Without a runtime mapping the system property is read; otherwise only the mapping is
    // consulted, never the system property.
    return (mRuntimePropertyMappings == null)
            ? System.getProperty(propertyName)
            : mRuntimePropertyMappings.get(propertyName);
  }
}
