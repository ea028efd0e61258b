// Stand-in for the string-hiding obfuscator's runtime (not available): a caller of a property
// lookup.
package com.jetbrains.core.common.runtime.env.callers;

public interface Caller {
}
