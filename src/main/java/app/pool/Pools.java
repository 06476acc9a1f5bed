package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools.SynchronizedPool;

/**
 * Provides a number of {@link androidx.core.util.Pools.Pool} implementations.
 */
public final class Pools {

  /**
   * Stateless, so this one instance serves every element type through noOpResetter().
   */
  public static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
    @Override public void reset(Object object) {
      // Do nothing.
    }
  };

  /**
   * Wraps the given pool so that missing instances are created by the given factory.
   *
   * @param pool    The {@link androidx.core.util.Pools.Pool} to delegate to.
   * @param factory The {@link Factory} to use to create new instances.
   * @param <T>     The type of {@link Poolable} that the pool will contain.
   * @see #wrapPool(androidx.core.util.Pools.Pool, Factory, Resetter)
   */
  public static <T extends Poolable> androidx.core.util.Pools.Pool<T> wrapPoolable(androidx.core.util.Pools.Pool<T> pool, Factory<T> factory) {
    // Poolable instances need no resetter here, because ResettingPool sets their in-pool flag
    // itself.
    return wrapPool(pool, factory, Pools.<T>noOpResetter());
  }

  /**
   * Wraps the given pool so that missing instances are created by the given factory.
   *
   * @param pool     The {@link androidx.core.util.Pools.Pool} to delegate to.
   * @param factory  The {@link app.pool.Pools.Factory} to use to create new instances.
   * @param resetter The  {@link app.pool.Pools.Resetter} to use to reset recycled instances.
   * @param <T>      The type of object that the pool will contain.
   */
  public static <T> androidx.core.util.Pools.Pool<T> wrapPool(androidx.core.util.Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new ResettingPool<>(pool, factory, resetter);
  }

  /**
   * The unchecked cast holds for any T because reset never touches its argument.
   */
  @SuppressWarnings("unchecked")
  public static <T> Resetter<T> noOpResetter() {
    return (Resetter<T>) NO_OP_RESETTER;
  }

  /**
   * Creates a new {@link androidx.core.util.Pools.Pool} respecting the given parameters for creating new
   * instances of a {@link Poolable} object.
   *
   * @param <T>             The type of Poolable that the {@link androidx.core.util.Pools.Pool} will hold.
   * @param maxPoolSize     The maximum number of objects to hold in the pool.
   * @param factory         The {@link Factory} to use to create new instances.
   */
  public static <T extends Poolable> androidx.core.util.Pools.Pool<T> createPoolable(int maxPoolSize,
      Factory<T> factory) {
    return wrapPoolable(new SynchronizedPool<T>(maxPoolSize), factory);
  }

  /**
   * Creates a new {@link androidx.core.util.Pools.Pool} where the returned objects are {@link java.util.ArrayList}s.
   *
   * @param <T> The type of objects that will go in the list.
   */
  @SuppressWarnings("unchecked")
  public static <T> androidx.core.util.Pools.Pool<List<T>> createDefaultListPool() {
    // Pools created this way keep at most 20 lists.
    return createListPool(20);
  }

  /**
   * Creates a new {@link androidx.core.util.Pools.Pool} where the returned objects are {@link java.util.ArrayList}s.
   *
   * @param maxPoolSize     The maximum number of objects to hold in the pool.
   * @param <T>             The type of objects that will go in the list.
   */
  public static <T> androidx.core.util.Pools.Pool<List<T>> createListPool(int maxPoolSize) {
    return wrapPool(
        new SynchronizedPool<List<T>>(maxPoolSize),
        new Factory<List<T>>() {
          @Override public List<T> create() {
            return new ArrayList<T>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(List<T> object) {
            // Runs on release, before the list goes back to the wrapped pool, so lists taken out
            // start empty.
            object.clear();
          }
        }
    );
  }

  /**
   * Wraps a pool. acquire() falls back to the factory when the wrapped pool gives null, and release() resets
   * each instance before passing it on. Poolable instances get their in-pool flag updated on both
   * paths.
   */
  public static final class ResettingPool<T> implements androidx.core.util.Pools.Pool<T> {

    public final Factory<T> factory;
    public final Resetter<T> resetter;
    public final androidx.core.util.Pools.Pool<T> pool;

    public ResettingPool(
        androidx.core.util.Pools.Pool<T> pool,
        Factory<T> factory,
        Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          new StringBuilder().append("Created new ").append(result.getClass());
        }
      }

      // Runs for reused and newly created instances alike, so anything handed out is marked as out
      // of the pool.
      if (result instanceof Poolable) {
        ((Poolable) result).getPoolController().setInPool(false);
      }

      return result;
    }

    @Override
    public boolean release(T instance) {
      // The flag and the reset are both applied before the wrapped pool's release() runs, so they happen
      // whatever release() returns.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getPoolController().setInPool(true);
      }
      resetter.reset(instance);

      return pool.release(instance);
    }
  }

  /**
   * An interface for objects that are capable of resetting the state of an instance
   * when it is released back to the pool.
   *
   * @param <T> The type that is being reset.
   */
  public interface Resetter<T> {
    /**
     * Called when an instance is added to the pool and prepares it to be reused.
     *
     * @param object Instance object
     */
    void reset(T object);
  }

  /**
   * An interface for objects that are going to be reused.
   */
  public interface Poolable {
    /**
     * ResettingPool uses this to mark the object as in or out of the pool.
     */
    StateVerifier getPoolController();
  }

  /**
   * Factory interface for creating pooled objects.
   *
   * @param <T> The type of object that is created.
   */
  public interface Factory<T> {
    /**
     * @return A new instance of the pooled object.
     */
    T create();
  }

}
