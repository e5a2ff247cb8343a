/*
 * Checks that CollectionHelper handles null, Iterables that are not Collections, and a Path, which
 * iterates over its name elements.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CollectionHelperTest {

	@Test
	void nullIsEmptyAndPlainIterablesCount() {
		// A lambda Iterable has no size, so counting and copying must walk its iterator.
		Iterable<String> plain = () -> List.of("a", "b").iterator();
		assertTrue(CollectionHelper.isEmpty(null));
		Iterable<String> none = () -> List.<String>of().iterator();
		assertTrue(CollectionHelper.isEmpty(none));
		assertFalse(CollectionHelper.isEmpty(plain));
		assertEquals(0, CollectionHelper.count(null));
		assertEquals(2, CollectionHelper.count(plain));
		// Path a/b/c iterates three names.
		assertEquals(3, CollectionHelper.count(Path.of("a/b/c")));

		List<String> target = new ArrayList<>(List.of("a"));
		// addAll reports whether the target changed: false for a null or empty source, true after
		// appending a and b.
		assertFalse(CollectionHelper.addAll(target, null));
		assertTrue(CollectionHelper.addAll(target, plain));
		assertFalse(CollectionHelper.addAll(target, List.of()));
		assertEquals(List.of("a", "a", "b"), target);

		assertArrayEquals(new String[] { "a", "b" }, CollectionHelper.toArray(plain, String.class));
		assertArrayEquals(new String[] { "x" }, CollectionHelper.toArray(List.of("x"), String.class));
		// A null source still yields an empty array typed by the given class.
		Integer[] empty = CollectionHelper.toArray(null, Integer.class);
		assertEquals(0, empty.length);
	}
}
