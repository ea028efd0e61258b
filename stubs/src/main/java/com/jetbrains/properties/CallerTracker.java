// Stand-in for the string-hiding obfuscator's runtime (not available): its tracker of property
// callers, which tracks none.
package com.jetbrains.properties;

import com.jetbrains.core.common.runtime.env.callers.Caller;

final class CallerTracker {
  static Caller[] currentCallers() {
    return null;
  }
}
