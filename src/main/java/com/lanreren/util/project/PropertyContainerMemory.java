/*
 * Stores properties as strings in a java.util.Properties table, with a modified flag that
 * putString sets only when a value actually changes. Copies made by clone() or copyFrom()
 * duplicate the table and the flag, so later puts on one container leave the other unchanged.
 */
package com.lanreren.util.project;

import java.util.Collection;
import java.util.Properties;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PropertyContainerMemory implements PropertyContainer, Cloneable
{
	private Properties data;

	private boolean modifiedState;

	@Override
	public boolean isModifiedState()
	{
		return modifiedState;
	}

	@Override
	public void setModifiedState(boolean pModified)
	{
		modifiedState = pModified;
	}

	public PropertyContainerMemory()
	{
		data = new Properties();
	}

	@Override
	public @Nullable String getString(String pID, String pDefault)
	{
		String value = data.getProperty(pID);
		if (value == null)
			return pDefault;
		return value;
	}

	@Override
	public boolean putString(String pKey, String pNewValue)
	{
		String lOld = data.getProperty(pKey);
		data.setProperty(pKey, pNewValue);
		// A new key or a different value counts as a change: putting "1" over "1" returns false
		// and leaves the flag unchanged, while putting "1" over "0" returns true.
		boolean lJustModified = (lOld == null) || !lOld.equals(pNewValue);
		if (lJustModified) //
			modifiedState = true;
		return lJustModified;
	}

	public void clear()
	{
		data.clear();
	}

	@Override
	public boolean contains(String pID)
	{
		return data.containsKey(pID);
	}

	@Override
	public boolean remove(String pID)
	{
		Object removed = data.remove(pID);
		return removed != null;
	}

	@Override
	public final @NonNull Object clone() throws CloneNotSupportedException
	{
		PropertyContainerMemory lClone = (PropertyContainerMemory)super.clone();
		lClone.data = (Properties)data.clone();
		lClone.modifiedState = modifiedState;
		return lClone;
	}

	@Override
	public Collection<String> getPropertyIds()
	{
		return data.stringPropertyNames();
	}

	/**
	 * data is assigned here only by copyFrom, which accepts only another PropertyContainerMemory
	 * and throws UnsupportedOperationException for any other container.
	 */
	public PropertyContainerMemory(PropertyContainer other)
	{
		copyFrom(other);
	}

	@Override
	public void copyFrom(PropertyContainer other)
	{
		if (other instanceof PropertyContainerMemory pcm)
		{
			data = (Properties)pcm.data.clone();
			this.modifiedState = pcm.modifiedState;
		}
		else
			throw new UnsupportedOperationException("Cannot clone PropertyContainerMemory from " + other.getClass().getName());
	}

}
