/*
 * Exercises ObjectContainerMemory, a list-like container named by an ID that refuses duplicate
 * elements, tracks a modified flag and clones its elements. Item gives value equality on its name
 * and a clone that makes a fresh instance, so equals and identity can tell copies from shared
 * references.
 */
package com.lanreren.util.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectContainerMemoryTest {

	static class Item implements Cloneable {
		final String name;

		Item(String pName) {
			name = pName;
		}

		@Override
		public Item clone() {
			return new Item(name);
		}

		@Override
		public boolean equals(Object pOther) {
			return pOther instanceof Item item && item.name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Builds a container of the named items and clears the modified flag, so each test starts from
	 * an unmodified state.
	 */
	static ObjectContainerMemory<Item> container(String... pNames) {
		ObjectContainerMemory<Item> container = new ObjectContainerMemory<>("items");
		for (String name : pNames) {
			container.add(new Item(name));
		}
		container.setModifiedState(false);
		return container;
	}

	@Test
	void noDuplicatesAndModifiedFlag() {
		ObjectContainerMemory<Item> items = container("a", "b");
		assertFalse(items.add(new Item("a")));
		// Adding at an index is refused for a duplicate as well, leaving the order a;b and the
		// flag clear.
		items.add(0, new Item("b"));
		assertFalse(items.isModifiedState(), "a duplicate changes nothing");
		assertEquals("a;b", items.toString());
		assertTrue(items.add(new Item("c")));
		assertTrue(items.isModifiedState());
		items.setModifiedState(false);
		// An out-of-range index and an absent element both return without throwing and without
		// marking the container modified.
		assertNull(items.remove(5));
		assertFalse(items.remove(new Item("x")));
		assertFalse(items.isModifiedState());
		assertTrue(items.remove(new Item("b")));
		assertTrue(items.isModifiedState());
		assertThrows(UnsupportedOperationException.class, () -> {
			var iterator = items.iterator();
			iterator.next();
			iterator.remove();
		});
		items.setModifiedState(false);
		items.clear();
		assertTrue(items.isModifiedState());
	}

	@Test
	void moveShiftsTheTargetIndex() {
		ObjectContainerMemory<Item> items = container("a", "b", "c", "d", "e");
		// Moving index 1 to 4 takes b out first, so it lands before e, at index 3: a;c;d;b;e.
		assertTrue(items.move(1, 4));
		assertEquals("a;c;d;b;e", items.toString());
		assertTrue(items.isModifiedState());
		// Moving backwards needs no shift: b at 3 goes to 0, giving b;a;c;d;e.
		assertTrue(items.move(3, 0));
		assertEquals("b;a;c;d;e", items.toString());
		items.setModifiedState(false);
		// The same index, and a source past the end, both return false and leave the flag alone.
		assertFalse(items.move(2, 2));
		assertFalse(items.move(5, 0));
		assertFalse(items.isModifiedState());
	}

	@Test
	void cloneCopiesEveryElement() throws CloneNotSupportedException {
		ObjectContainerMemory<Item> items = container("a");
		// Inherits clone() from Item.
		items.add(new Item("b") {
		});
		@SuppressWarnings("unchecked")
		ObjectContainerMemory<Item> clone = (ObjectContainerMemory<Item>) items.clone();
		assertEquals("items", clone.getID());
		// Item equality is by name, so the anonymous b equals its clone, a plain Item made by the
		// inherited clone.
		assertEquals(new ArrayList<>(items.subList(0, 2)), new ArrayList<>(clone.subList(0, 2)));
		// The clone holds distinct element instances, not shared references.
		assertNotSame(items.get(0), clone.get(0));
		clone.add(new Item("c"));
		// Adding to the clone leaves the original at two elements, so the two do not share a
		// backing list.
		assertEquals(2, items.size());
		assertEquals(List.of("a", "b", "c"), clone.subList(0, 3).stream().map(Item::toString).toList());
	}
}
