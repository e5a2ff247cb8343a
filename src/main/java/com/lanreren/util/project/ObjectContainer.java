package com.lanreren.util.project;

import java.util.List;

import org.jspecify.annotations.NonNull;

public interface ObjectContainer<TYPE extends Cloneable> extends List<TYPE>, Cloneable
{
	/**
	 * Marks the object as modified independently from its state. Useful only if we know that
	 * isModifiedState() returns true. Does never change the contents.
	 */
	public void setModifiedState();

	/**
	 * Moves one element to another position; returns false and leaves the list unchanged when the
	 * source is out of range or both indexes are equal.
	 */
	public default boolean move(int pIndex1, int pIndex2)
	{
		if ((pIndex1 < 0) || (pIndex1 >= size()) || (pIndex1 == pIndex2)) //
			return false;
		TYPE lMoved = get(pIndex1);
		remove(pIndex1);
		// Removing the source shifts later elements down, so moving from 1 to 4 inserts at 3, just
		// before the old index 4 element.
		int lNewIndex = (pIndex1 < pIndex2) ? pIndex2 - 1 : pIndex2;
		add(lNewIndex, lMoved);
		setModifiedState();
		return true;
	}

	public @NonNull Object clone() throws CloneNotSupportedException;

	public String getID();

}
