package com.lanreren.util.helpers;

import java.lang.reflect.Array;
import java.util.Collection;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Helpers that treat a null iterable like an empty one.
 */
@NullMarked
public interface CollectionHelper
{
  /**
   * Checks whether an iterable is null or empty.
   *
   * @param iterable
   *          Iterable to check
   * @return {@code true} when the iterable is null or empty
   */
  static boolean isEmpty(@Nullable Iterable<?> iterable) {
    if (iterable == null) {
      return true;
    }
    // A Collection answers directly. Other iterables need an iterator.
    if (iterable instanceof Collection<?> collection) {
      return collection.isEmpty();
    }

    // This creates a new iterator and reads at most one element. An iterable that can be iterated
    // only once is used up by this call.
    return !iterable.iterator().hasNext();
  }

  /**
   * Counts the number of elements in an iterable.
   *
   * @param iterable
   *          Iterable to count
   * @return number of elements, or 0 for a null iterable
   */
  static int count(@Nullable Iterable<?> iterable) {
    if (iterable == null) {
      return 0;
    }
    if (iterable instanceof Collection<?> collection) {
      return collection.size();
    }
    int count = 0;
    for (Object ignored : iterable) {
      count++;
    }
    return count;
  }

  /**
   * Adds all elements from a nullable iterable to a target collection.
   *
   * @param <T>
   *          Element type
   * @param target
   *          Target collection
   * @param source
   *          Source iterable, may be null
   * @return {@code true} when the target collection changed
   */
  static <T> boolean addAll(Collection<T> target, @Nullable Iterable<? extends T> source) {
    if (source == null) {
      return false;
    }
    if (source instanceof Collection<? extends T> c) {
      return target.addAll(c);
    }
    boolean modified = false;
    for (T element : source) {
      if (target.add(element)) {
        modified = true;
      }
    }

    return modified;
  }

  /**
   * Converts an iterable to an array using the component type for empty results.
   *
   * @param <T>
   *          Element type
   * @param iterable
   *          Iterable to convert, may be null
   * @param componentType
   *          Component type used for empty arrays
   * @return array containing all elements
   */
  static <T> T[] toArray(@Nullable Iterable<? extends T> iterable, Class<T> componentType) {
    if (iterable == null) {
      return createArray(componentType, 0);
    }
    if (iterable instanceof Collection<? extends T> collection) {
      // Because the array has exactly the collection's size, toArray fills it instead of
      // allocating another one.
      return collection.toArray(createArray(componentType, collection.size()));
    }
    // Counts first and then fills, so the iterable is iterated twice. It must yield the same
    // elements both times.
    int count = 0;
    for (Object ignored : iterable) {
      count++;
    }
    T[] array = createArray(componentType, count);
    int i = 0;
    for (T element : iterable) {
      array[i++] = element;
    }

    return array;
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] createArray(Class<T> componentType, int size) {
    // Array.newInstance creates an array of the given runtime component type, which makes the cast
    // below hold.
    Object array = Array.newInstance(componentType, size);
    return (T[])array;
  }
}
