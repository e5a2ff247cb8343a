/*
 * Keeps an ordered, duplicate-free list of cloneable elements in memory under a fixed ID, and
 * records whether the list has changed. Each mutating method works on the backing ArrayList and
 * then calls setModifiedState(), so the flag turns true on an effective change and only
 * setModifiedState(false) clears it. Iteration is read-only, and clone() copies the container
 * together with a clone of each element.
 */
package com.lanreren.util.project;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jspecify.annotations.NonNull;

public class ObjectContainerMemory<E extends Cloneable> implements ObjectContainer<E>
{
	private String id;

	private ArrayList<E> list = new ArrayList<>();

	/**
	 * Set by add, set, remove, clear and the inherited move when they change the list; cleared
	 * only through setModifiedState(false).
	 */
	private boolean modifiedState;

	public static final String FILTER_SEP = ";";

	public ObjectContainerMemory(String pID)
	{
		id = pID;
	}

	public boolean isModifiedState()
	{
		return modifiedState;
	}

	public void setModifiedState(boolean pModifiedState)
	{
		modifiedState = pModifiedState;
	}

	@Override
	public void setModifiedState()
	{
		modifiedState = true;
	}

	@Override
	public final boolean add(E pNew)
	{
		// Equality is by equals(), so an element equal to one already held is rejected and the
		// list and flag stay unchanged.
		if (list.indexOf(pNew) >= 0) //
			return false;
		list.add(pNew);
		setModifiedState();
		return true;
	}

	@Override
	public final Iterator<E> iterator()
	{
		// Wrapping the list makes Iterator.remove throw UnsupportedOperationException, so
		// iteration cannot change the list behind the modified flag.
		return Collections.unmodifiableList(list).iterator();
	}

	@Override
	public final void clear()
	{
		// Clearing an empty list is not a change, so the flag is left as it is.
		if (list.isEmpty())
			return;
		list.clear();
		setModifiedState();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone() copies the ID and the modified flag; the list is then replaced so the
		// clone and the original do not share element storage.
		ObjectContainerMemory<E> clone = (ObjectContainerMemory<E>)super.clone();
		clone.list = new ArrayList<>(list.size());
		for (E e : list)
		{
			try
			{
				// Object.clone() is protected, so it is called by reflection; getMethod finds a
				// public clone() declared by the element's class or inherited. If the lookup or call
				// fails, the copy fails instead of leaving that element out.
				Method mClone = e.getClass().getMethod("clone");
				Object cloneElement = mClone.invoke(e);
				clone.list.add((E)cloneElement);
			}
			catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException error)
			{
				throw (CloneNotSupportedException)new CloneNotSupportedException(e.getClass().getName()).initCause(error);
			}
		}
		return clone;
	}

	@Override
	public final int size()
	{
		return list.size();
	}

	@Override
	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	@Override
	public boolean contains(Object pO)
	{
		return list.contains(pO);
	}

	@Override
	public Object[] toArray()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T[] toArray(T[] pA)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object pO)
	{
		int lIndex = list.indexOf(pO);
		if ((lIndex >= 0) && (lIndex < list.size()))
		{
			E r = list.remove(lIndex);
			setModifiedState();
			return r != null;
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> pC)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends E> pC)
	{
		// Each element goes through add, so duplicates are skipped and each insertion sets the
		// flag.
		for (E i : pC)
			add(i);
		return pC.size() > 0;
	}

	@Override
	public boolean removeAll(Collection<?> pC)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> pC)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int pIndex, Collection<? extends E> pC)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public E get(int pIndex)
	{
		return list.get(pIndex);
	}

	@Override
	public E set(int pIndex, E pElement)
	{
		// A negative index returns null with no change; otherwise the new element, not the
		// replaced one, is returned.
		if (pIndex < 0)
			return null;
		list.set(pIndex, pElement);
		setModifiedState();
		return pElement;
	}

	@Override
	public void add(int pIndex, E pElement)
	{
		// Duplicates are ignored here too; move() calls this right after removing the element, so
		// the moved element is not seen as its own duplicate.
		if (list.indexOf(pElement) >= 0) //
			return;
		list.add(pIndex, pElement);
		setModifiedState();
	}

	@Override
	public E remove(int pIndex)
	{
		if ((pIndex < 0) || (pIndex >= size()))
			return null;
		E rem = list.remove(pIndex);
		setModifiedState();
		return rem;
	}

	@Override
	public int indexOf(Object pO)
	{
		return list.indexOf(pO);
	}

	@Override
	public int lastIndexOf(Object pO)
	{
		return list.lastIndexOf(pO);
	}

	@Override
	public ListIterator<E> listIterator()
	{
		return list.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int pIndex)
	{
		return list.listIterator(pIndex);
	}

	@Override
	public List<E> subList(int pFromIndex, int pToIndex)
	{
		return list.subList(pFromIndex, pToIndex);
	}

	@Override
	public @NonNull String toString()
	{
		StringBuilder s = new StringBuilder();
		// Elements are joined with FILTER_SEP and a null contributes nothing: [a, null, b] gives
		// "a;;b", while [null, b] gives "b" because no separator is written while the builder is
		// still empty.
		for (E p : list)
		{
			if (s.length() > 0)
				s.append(FILTER_SEP);
			if (p != null) //
				s.append(p.toString());
		}
		return s.toString();
	}

	@Override
	public String getID()
	{
		return id;
	}
}
