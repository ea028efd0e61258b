/*
 * Looks up a property as a privileged action, answering from a runtime override mapping when one
 * is set and from the JVM system properties otherwise.
 */
package com.jetbrains.properties;

import com.jetbrains.core.common.runtime.env.callers.Caller;

import java.security.PrivilegedAction;
import java.util.Map;

final class SystemPropertyAction implements PrivilegedAction {
  final String propertyName;

  SystemPropertyAction(final String propertyName) {
    this.propertyName = propertyName;
  }

  public Object run() {
    final Caller[] callers = CallerTracker.currentCallers();
    final Map mappings = (Map) PropertyOverrides.runtimePropertyMapping.get();
    // when callers are present the whole mapping is handed back
    if (callers != null) {
      return mappings;
    }
    // Once a mapping exists, only it is consulted, so a name missing from it yields null even when
    // a system property has that name.
    return (mappings == null)
            ? System.getProperty(propertyName)
            : mappings.get(propertyName);
  }
}
