/*
 * Keeps a fixed set of objects created up front and leases them out, with the factory preparing
 * each object on acquire and recycling it on release. acquire takes the first free slot by
 * atomically flipping its flag. When every slot is busy it creates a new object, which is recycled
 * on release but never joins the pool.
 */
package com.jetbrains.licensing.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnnecessaryInterfaceModifier")
final class ObjectPool<T> {
  private final List<ObjectPool<T>.PooledSlot> slots;
  private final ObjectFactory<T> factory;

  public interface ObjectFactory<Data> {
    Data create();

    void prepare(Data data);

    void recycle(Data data);
  }

  public interface Lease<Data> {
    /**
     * Returns the leased object.
     */
    @NotNull
    Data get();

    void release();
  }

  private final class PooledSlot implements Lease<T> {
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    @NotNull
    private final T value;

    PooledSlot(@NotNull T data) {
      value = data;
    }

    boolean tryAcquire() {
      boolean acquired = !inUse.getAndSet(true);
      if (acquired) {
        factory.prepare(value);
      }
      return acquired;
    }

    @Override
    public void release() {
      // The object is recycled before its flag is cleared, so no other thread can acquire it while
      // it is being reset.
      factory.recycle(value);
      inUse.set(false);
    }

    @Override
    @NotNull
    public T get() {
      return value;
    }
  }

  ObjectPool(int size, ObjectFactory<T> factory) {
    this.factory = factory;
    slots = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      slots.add(new PooledSlot(factory.create()));
    }
  }

  public Lease<T> acquire() {
    for (PooledSlot slot : slots) {
      if (slot.tryAcquire()) {
        return slot;
      }
    }
    // All slots are busy: hand out a fresh object outside the pool
    final T object = factory.create();
    factory.prepare(object);
    return new Lease<T>() {
      @Override
      @NotNull
      public T get() {
        return object;
      }

      @Override
      public void release() {
        factory.recycle(object);
      }
    };
  }
}
