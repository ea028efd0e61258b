/*
 * Marker subtype of Value that adds no members of its own.
 */
package com.jetbrains.number.value;

public interface SizedValue extends Value {
}
