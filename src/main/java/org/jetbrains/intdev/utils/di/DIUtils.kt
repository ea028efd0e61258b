/*
 * Resolves an instance of a reified type from Kodein's global DI container, either lazily through
 * a property delegate or immediately, with an optional null on missing bindings.
 */
package org.jetbrains.intdev.utils.di

import org.kodein.di.DI
import org.kodein.di.LazyDelegate
import org.kodein.di.conf.global
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.instanceOrNull

/**
 * Lookup is deferred until the delegated property is first read, not done when the delegate is
 * created.
 */
public inline fun <reified T : Any> diDelegatedInstance(): LazyDelegate<T> = with(DI.global) {
    instance<T>()
}

public inline fun <reified T : Any> diDirectInstance(): T = with(DI.global.direct) {
    instance<T>()
}

/**
 * Returns null instead of failing when no binding for T exists.
 */
public inline fun <reified T : Any> diTryDirectInstance(): T? = with(DI.global.direct) {
    instanceOrNull<T>()
}
