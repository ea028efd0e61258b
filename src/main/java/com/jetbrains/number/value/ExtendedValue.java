/*
 * Marker subtype of SizedValue that adds no members of its own.
 */
package com.jetbrains.number.value;

public interface ExtendedValue extends SizedValue {
}
