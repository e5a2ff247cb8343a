/*
 * Describes a project: a property container, object containers found or created by ID, and an
 * optional project file. The default accessors read through getPropertyContainer(), turning a null
 * string into "", and the folder and file-name helpers derive their results from
 * getProjectFilePath(), returning null when there is no file.
 */
package com.lanreren.util.project;

import java.io.File;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public interface Project
{
	public PropertyContainer getPropertyContainer();

	public @Nullable ObjectContainer<?> getObjectContainer(@Nullable String pID);

	public List<String> getObjectContainerIDs();

	public ObjectContainer<?> createObjectContainer(String pID, Class<?> pClass);

	public default String getString(PropertyDefinition pDefinition)
	{
		String string = getPropertyContainer().getString(pDefinition);
		return (string == null) ? "" : string;
	}

	public default <T extends Enum<T>> T getEnum(PropertyDefinition pDefinition, Class<T> enumClass)
	{
		String string = getPropertyContainer().getString(pDefinition);
		// Enum.valueOf throws IllegalArgumentException when the stored text names no constant of
		// enumClass, so unlike the string getters there is no fallback.
		return Enum.valueOf(enumClass, string);
	}

	public default <T extends Enum<T>> T getEnum(String id, Class<T> enumClass)
	{
		String string = getPropertyContainer().getString(id);
		return Enum.valueOf(enumClass, string);
	}

	public default boolean getBoolean(PropertyDefinition pDefinition)
	{
		return getPropertyContainer().getBoolean(pDefinition);
	}

	public default boolean getBoolean(String pID, boolean pDefault)
	{
		return getPropertyContainer().getBoolean(pID, pDefault);
	}

	public default String getString(String pID, String pDefault)
	{
		String string = getPropertyContainer().getString(pID, pDefault);
		return (string == null) ? "" : string;
	}

	public default @Nullable File getProjectFolder()
	{
		File projectFilePath = getProjectFilePath();
		if (projectFilePath == null)
			return null;
		// For a project file projects/a.prj this gives the projects folder; for a bare a.prj it is
		// null.
		return projectFilePath.getParentFile();
	}

	public default @Nullable String getProjectFolderStr()
	{
		File projectFilePath = getProjectFilePath();
		if (projectFilePath == null)
			return null;
		return projectFilePath.getParentFile().getPath();
	}

	public default @Nullable String getProjectFileName()
	{
		File projectFilePath = getProjectFilePath();
		return (projectFilePath != null) ? projectFilePath.getName() : null;
	}

	public @Nullable File getProjectFilePath();

}
