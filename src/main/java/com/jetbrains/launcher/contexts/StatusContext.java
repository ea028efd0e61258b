/*
 * Marker type passed to status queries; it declares no methods.
 */
package com.jetbrains.launcher.contexts;

public interface StatusContext {
}
