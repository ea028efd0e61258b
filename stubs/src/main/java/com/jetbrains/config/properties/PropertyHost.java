// Stand-in for the string-hiding obfuscator's runtime (not available): the owner of a property
// reader.
package com.jetbrains.config.properties;

public interface PropertyHost {
}
