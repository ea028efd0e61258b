// Stand-in for the string-hiding obfuscator's runtime (not available): the property overrides
// of the running thread; none are set.
package com.jetbrains.properties;

import java.util.Map;

final class PropertyOverrides {
  static final ThreadLocal<Map<String, String>> runtimePropertyMapping = new ThreadLocal<>();
}
