/*
 * Lazy adapters over Iterator and Iterable, plus null-or-empty checks. map, filter, concat and
 * flatten wrap their source iterators and pull from them only as the returned iterator is
 * advanced. The Iterable form of concat uses isNullOrEmptyCollection to return one argument
 * directly, without creating a wrapper. None of the returned iterators override remove.
 */
package com.jetbrains.account.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Utility methods on Iterators.
 */
public class IteratorUtils {
    /**
     * Returns {@code true} if the specified collection is null or empty.
     *
     * @param iterable the collection to check, may be null
     * @return {@code true} if empty or null
     */
    public static boolean isNullOrEmpty(final Iterable<?> iterable) {
        if (iterable == null) {
            return true;
        }

        if (iterable instanceof Collection) {
            return ((Collection<?>) iterable).isEmpty();
        }

        // A non-collection is tested by creating a fresh iterator and calling hasNext on it.
        return !iterable.iterator().hasNext();
    }

    /**
     * Returns {@code true} if the specified iterable is null or an empty collection,
     * without iterating over it. Iterables that are not collections give {@code false}.
     *
     * @param iterable the iterable to check, may be null
     * @return {@code true} if null or an empty collection
     */
    public static boolean isNullOrEmptyCollection(final Iterable<?> iterable) {
        if (iterable == null) {
            return true;
        }

        if (!(iterable instanceof Collection)) {
            return false;
        }

        return ((Collection<?>) iterable).isEmpty();
    }

    /**
     * mapper runs once per next call, so elements that are never requested are never mapped;
     * hasNext simply delegates to the source.
     */
    public static <I, O> Iterator<O> map(final Iterator<I> iterator, final Function<? super I, ? extends O> mapper) {
        return new Iterator<O>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public O next() {
                return mapper.apply(iterator.next());
            }
        };
    }

    /**
     * Keeps a one-element lookahead. hasNext advances the source to the next match and caches it,
     * and next hands out the cached value. For example, with source [1,2,3,4] and an even-number
     * predicate, hasNext reads 1 and 2 and caches 2; after next returns 2, hasNext reads 3 and 4
     * and caches 4.
     */
    public static <T> Iterator<T> filter(final Iterator<T> iterator, final Predicate<? super T> predicate) {
        return new Iterator<T>() {
            private T nextValue = null;
            private boolean hasValue = false;

            @Override
            public boolean hasNext() {
                if (!hasValue) {
                    advance();
                }
                return hasValue;
            }

            @Override
            public T next() {
                try {
                    if (!hasValue) {
                        advance();
                        if (!hasValue) throw new NoSuchElementException();
                    }
                    return nextValue;
                } finally {
                    // Runs even when NoSuchElementException is thrown, so the lookahead is always
                    // emptied and the following call searches further in the source.
                    hasValue = false;
                    nextValue = null;
                }
            }

            private void advance() {
                hasValue = false;
                nextValue = null;
                // Elements the predicate rejects are consumed from the source and dropped.
                while (iterator.hasNext()) {
                    T v = iterator.next();
                    if (predicate.test(v)) {
                        nextValue = v;
                        hasValue = true;
                        return;
                    }
                }
            }
        };
    }


    /**
     * A null enumeration is treated as empty rather than failing.
     */
    public static <T> Iterator<T> fromEnumeration(final Enumeration<? extends T> enumeration) {
        if (enumeration == null) {
            return Collections.emptyIterator();
        }

        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return enumeration.hasMoreElements();
            }

            @Override
            public T next() {
                return enumeration.nextElement();
            }
        };
    }

    public static <T> Iterator<T> singletonIterator(final T elem) {
        return new Iterator<T>() {
            // Flips to false on the first next, so elem, even a null elem, is returned exactly
            // once.
            private boolean hasValue = true;

            @Override
            public boolean hasNext() {
                return hasValue;
            }

            @Override
            public T next() {
                if (hasValue) {
                    hasValue = false;
                    return elem;
                }
                throw new NoSuchElementException();
            }
        };
    }

    public static <T> Iterable<T> concat(final Iterable<T> it1, final Iterable<T> it2) {
        // If it1 is null or an empty collection, it2 is returned as is, which can itself be null.
        // For example, concat(emptyList, null) returns null.
        if (isNullOrEmptyCollection(it1))
            return it2;
        if (isNullOrEmptyCollection(it2))
            return it1;

        // Each iteration of the result asks both iterables for fresh iterators.
        return () -> concat(it1.iterator(), it2.iterator());
    }

    public static <T> Iterator<T> concat(final Iterator<T> it1, final Iterator<T> it2) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return it1.hasNext() || it2.hasNext();
            }

            @Override
            public T next() {
                // it1 is drained completely before any element of it2 is read.
                if (it1.hasNext())
                    return it1.next();

                return it2.next();
            }
        };
    }

    /**
     * currentIterator skips inner iterators that are already exhausted, so hasNext is true only
     * when an element is really available. For example, with inner iterators [], [a], []: the
     * first is skipped and a is returned; then the third is found empty, the outer iterator runs
     * out, current becomes null and hasNext returns false.
     */
    public static <T> Iterator<T> flatten(final Iterator<Iterator<T>> iterators) {
        return new Iterator<T>() {
            private Iterator<T> current;

            @Override
            public boolean hasNext() {
                return currentIterator() != null;
            }

            @Override
            public T next() {
                final Iterator<T> iterator = currentIterator();
                if (iterator != null) {
                    return iterator.next();
                }
                throw new NoSuchElementException();
            }

            private Iterator<T> currentIterator() {
                if (current == null || !current.hasNext()) {
                    do {
                        current = iterators.hasNext() ? iterators.next() : null;
                    } while (current != null && !current.hasNext());
                }
                return current;
            }
        };
    }
}
