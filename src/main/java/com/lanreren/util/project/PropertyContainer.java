package com.lanreren.util.project;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.util.project.PropertyDefinition.TYPE;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Every value is stored as a string; typed getters parse it and typed putters format it, so each
 * pair must use the same encoding.
 */
public interface PropertyContainer
{
	/**
	 * Stored boolean encoding: "1" is true, "0" is false; any other text reads as the caller's
	 * default.
	 */
	public static final String ENABLE = "1";
	public static final String DISABLE = "0";

	public default boolean getBoolean(String pID, boolean pDefault)
	{
		// A missing value and unrecognised text such as "true" both yield pDefault.
		String lStrValue = getString(pID, "");
		if (PropertyContainer.DISABLE.equals(lStrValue))
			return false;
		if (PropertyContainer.ENABLE.equals(lStrValue))
			return true;
		return pDefault;
	}

	public default Integer getInt(String pID, Integer pDefault)
	{
		String lStrValue = this.getString(pID, "");
		if (lStrValue.isEmpty())
		{
			return pDefault;
		}
		// Only a missing or empty value falls back; non-numeric text throws NumberFormatException.
		return Integer.parseInt(lStrValue);
	}

	public default @NonNull Percentage getPercent(String pID, @NonNull Percentage pDefault)
	{
		String value = this.getString(pID, "");
		if (value.isEmpty())
		{
			return pDefault;
		}
		try
		{
			// Stored as 1 to 100 and returned as a fraction: "25" becomes 0.25.
			float percentage = Float.parseFloat(value);
			// Special treatment for NaN and Infinity
			if ((!Float.isFinite(percentage)) //
					|| !(percentage >= 1f) //
					|| !(percentage <= 100f))
			{
				// Out-of-range values such as 0.5 or 150 give the default; they are not clamped.
				return pDefault;
			}
			return new Percentage(percentage / 100);
		}
		catch (NumberFormatException e)
		{
			// Parsing error
			return pDefault;
		}
	}

	/**
	 * {@link PropertyContainer}.{@link #putEnum(String, Enum)} stores the name of the enumerated
	 * value.
	 * 
	 * This method restores it from the name.
	 * 
	 * If the value of the the enum type class is modified the name stored might not exist anymore.
	 * 
	 * In that case this method returns the pDefault.
	 * 
	 */
	public default @NonNull Enum<?> getEnum(String pID, @NonNull Enum<?> pDefault)
	{
		String value = this.getString(pID, "");
		if (value.isEmpty())
		{
			return pDefault;
		}
		// Names are matched exactly and case-sensitively.
		for (Enum<?> constant : pDefault.getDeclaringClass().getEnumConstants())
		{
			if (constant.name().equals(value))
			{
				return constant;
			}
		}
		return pDefault;
	}

	public default RegExString getRegEx(String pID, RegExString pDefault)
	{
		String lStrValue = getString(pID, "");
		if (lStrValue.isEmpty()) //
			return pDefault;
		// Mirrors putRegEx, which stores encode().
		return RegExString.ofEncoded(lStrValue);
	}

	public default RegExString getRegEx(PropertyDefinition pDefinition)
	{
		return getRegEx(pDefinition.getID(), pDefinition.getDefaultValueRegEx());
	}

	/**
	 * Returns the value based on the data type of defaultValue.
	 * 
	 * The following defaultValue data types are supported: {@link String}, {@link Integer},
	 * {@link Percentage}, {@link Boolean}, {@link RegExString}, {@link URI}, {@link PassString}
	 * and {@link Enum}.
	 * 
	 * If defaultValue is an enumerated value then it returns the enumerated value indicated
	 * by the name stored in the property. If the stored name is an invalid enumerated value it
	 * returns defaultValue.
	 * 
	 * @param id the identifier of the property.
	 * @param defaultValue a value of the property type.
	 * @return the extracted value.
	 */
	public default <T> T get(String id, T defaultValue)
	{
		// An empty value counts as missing, so an empty String property always returns
		// defaultValue.
		String value = this.getString(id, "");
		if (value.isEmpty())
			return defaultValue;

		if (defaultValue instanceof String)
			return (T)value;
		// A parse failure throws here, while Percentage, Boolean and Enum fall back to
		// defaultValue.
		if (defaultValue instanceof Integer)
			return (T)Integer.valueOf(Integer.parseInt(value));
		if (defaultValue instanceof Percentage)
			return (T)getPercent(id, (Percentage)defaultValue);
		if (defaultValue instanceof Boolean)
		{
			if (DISABLE.equals(value))
				return (T)Boolean.FALSE;
			if (ENABLE.equals(value))
				return (T)Boolean.TRUE;
			return defaultValue;
		}
		if (defaultValue instanceof RegExString)
			return (T)RegExString.ofEncoded(value);
		if (defaultValue instanceof URI)
			return (T)URI.create(value);
		if (defaultValue instanceof PassString)
			return (T)PassString.of(value);
		if (defaultValue instanceof Enum<?> defaultEnum)
		{
			for (Enum<?> constant : defaultEnum.getDeclaringClass().getEnumConstants())
			{
				if (constant.name().equals(value))
					return (T)constant;
			}
			return defaultValue;
		}
		// A null defaultValue only gets here when the property holds a value; when it is missing,
		// null is returned above.
		if (defaultValue != null)
			throw new IllegalStateException("Unsupported property type: " + defaultValue.getClass().getTypeName());
		throw new IllegalStateException("Unsupported property type: null");
	}

	public default Object getObject(PropertyDefinition definition)
	{
		String id = definition.getID();
		final String value = this.getString(id, "");
		if (value.isEmpty())
			return definition.getDefaultValue();

		// Must stay in step with put(PropertyDefinition, Object) so that every type written can be
		// read back.
		switch (definition.getType())
		{
			case BOOLEAN:
				if (DISABLE.equals(value))
					return Boolean.FALSE;
				if (ENABLE.equals(value))
					return Boolean.TRUE;
				return definition.getDefaultValueBoolean();
			case INTEGER:
				// Non-numeric text throws NumberFormatException.
				return Integer.valueOf(value);
			case PERCENT:
				return getPercent(definition.getID(), definition.getDefaultValuePercent());
			case REGEX:
				return RegExString.ofEncoded(value);
			case PASSWORD:
				return PassString.of(value);
			case STRING:
				return value;
			case URI:
				return URI.create(value);
			case ENUM:
				return getEnum(definition.getID(), definition.getDefaultValueEnum());
			default:
				throw new IllegalStateException("Unsupported property type: " + definition.getType());
		}
	}

	public String getString(String pID, String pDefault);

	/**
	 * Expects the property to exists; generates an exception if not.
	 */
	public default String getString(String pID)
	{
		if (!this.contains(pID))
			throw new IllegalArgumentException("Property does not exist");
		// The existence check comes first, so the null default is not returned for a missing key.
		return getString(pID, null);
	}

	public default boolean putBoolean(String pKey, boolean pNewValue)
	{
		return putString(pKey, pNewValue ? ENABLE : DISABLE);
	}

	public default boolean putInt(PropertyDefinition pDefinition, Integer pNewValue)
	{
		if (!pDefinition.getType().equals(TYPE.INTEGER))
			throw new IllegalStateException("Property is not a integer");
		return putInt(pDefinition.getID(), pNewValue);
	}

	public default boolean putInt(String pKey, Integer pNewValue)
	{
		// A null value throws NullPointerException on unboxing.
		return putString(pKey, Integer.toString(pNewValue.intValue()));
	}

	public default boolean putPercent(String pKey, Percentage pNewValue)
	{
		// Accepts 0.01 to 1, which is 1% to 100% and the same range getPercent reads back; 0.25 is
		// stored as "25.0".
		if (!Float.isFinite(pNewValue.value()) //
				|| (pNewValue.value() < 0.01f) //
				|| (pNewValue.value() > 1f))
			throw new IllegalArgumentException("Percentage must be between 1 and 100");
		return putString(pKey, Float.toString(pNewValue.value() * 100));
	}

	public default boolean putPercent(PropertyDefinition pDefinition, Percentage pNewValue)
	{
		if (!pDefinition.getType().equals(TYPE.PERCENT))
			throw new IllegalStateException("Property is not a percentage");
		return putPercent(pDefinition.getID(), pNewValue);
	}

	public boolean putString(String pKey, String pNewValue);

	public default boolean putEnum(String pKey, Enum<?> pNewValue)
	{
		// name(), not toString(), so getEnum can match it back.
		return putString(pKey, pNewValue.name());
	}

	public default boolean putEnum(PropertyDefinition pDefinition, Enum<?> pNewValue)
	{
		if (!pDefinition.getType().equals(TYPE.ENUM))
			throw new IllegalStateException("Property is not an enum");
		return putEnum(pDefinition.getID(), pNewValue);
	}

	public default boolean putBoolean(PropertyDefinition pDefinition, boolean pNewValue)
	{
		if (!pDefinition.getType().equals(TYPE.BOOLEAN))
			throw new IllegalStateException("Property is not a boolean");
		return putBoolean(pDefinition.getID(), pNewValue);
	}

	public default boolean putRegEx(String pKey, RegExString pNewValue)
	{
		return putString(pKey, pNewValue.encode());
	}

	public default boolean putRegEx(PropertyDefinition pDefinition, RegExString pNewValue)
	{
		if (!pDefinition.getType().equals(TYPE.REGEX))
			throw new IllegalStateException("Property is not a RegExString");
		return putRegEx(pDefinition.getID(), pNewValue);
	}

	public default boolean put(final String id, final Object newValue)
	{
		if (newValue instanceof String strValue)
			return this.putString(id, strValue);

		if (newValue instanceof Integer intValue)
			return this.putString(id, Integer.toString(intValue.intValue()));

		if (newValue instanceof Percentage percentValue)
			return this.putPercent(id, percentValue);

		if (newValue instanceof Boolean boolValue)
			return this.putString(id, boolValue.booleanValue() ? ENABLE : DISABLE);

		if (newValue instanceof final RegExString regExValue)
			return this.putString(id, regExValue.encode());

		if (newValue instanceof PassString passValue)
			return this.putString(id, passValue.toString());

		if (newValue instanceof URI uriValue)
			return this.putString(id, uriValue.toASCIIString());

		if (newValue instanceof Enum<?> enumValue)
			return this.putString(id, enumValue.name());

		// The list is stored as JSON and can be read back with getList.
		if (newValue instanceof List list)
		{
			try
			{
				final ObjectMapper MAPPER = new ObjectMapper();
				String json = MAPPER.writeValueAsString(list);
				return this.putString(id, json);
			} catch (JsonProcessingException e)
			{
				throw new RuntimeException("Unexpected error when serializing list.", e);
			}
		}
		// A null newValue passes no instanceof test and reaches this line, where getClass() throws
		// NullPointerException.
		throw new IllegalStateException("Unsupported property type: " + newValue.getClass().getTypeName());
	}

	public default boolean put(final PropertyDefinition definition, final Object newValue)
	{
		// A String is accepted for an ENUM definition so that a bare name can be stored; every
		// other value must map through TYPE.of to the definition's type.
		TYPE type = (definition.getType() == TYPE.ENUM) && (newValue instanceof String) ? TYPE.ENUM : TYPE.of(newValue);
		if (!definition.getType().equals(type))
			throw new IllegalStateException(String.format("Property %s type %s does not match argument type %s", //
					definition.getName(), definition.getType(), type));

		String id = definition.getID();
		switch (type)
		{
			case BOOLEAN:
				return putString(id, ((Boolean)newValue).booleanValue() ? ENABLE : DISABLE);
			case INTEGER:
				return putString(id, Integer.toString(((Integer)newValue).intValue()));
			case PERCENT:
				return putPercent(id, (Percentage)newValue);
			case REGEX:
				return putString(id, ((RegExString)newValue).encode());
			case PASSWORD:
				return putString(id, ((PassString)newValue).toString());
			case STRING:
				return putString(id, (String)newValue);
			case URI:
				return putString(id, ((URI)newValue).toASCIIString());
			case ENUM:
				String listValue = newValue instanceof Enum<?> enumValue ? enumValue.name() : (String)newValue;
				// Enum constants and plain names are both checked against the definition's allowed
				// names.
				if (!definition.getEnumValues().contains(listValue))
					throw new IllegalArgumentException("Unsupported enum value: " + listValue);
				return putString(id, listValue);
			default:
				throw new IllegalStateException("Unsupported property type: " + type);
		}
	}

	public default boolean getBoolean(PropertyDefinition pDefinition)
	{
		return getBoolean(pDefinition.getID(), pDefinition.getDefaultValueBoolean());
	}

	public default Integer getInt(PropertyDefinition pDefinition)
	{
		return getInt(pDefinition.getID(), pDefinition.getDefaultValueInt());
	}

	public default @NonNull Percentage getPercent(PropertyDefinition pDefinition)
	{
		return getPercent(pDefinition.getID(), pDefinition.getDefaultValuePercent());
	}

	public default boolean putString(PropertyDefinition pDefinition, String pNewValue)
	{
		if (!pDefinition.getType().equals(TYPE.STRING))
			throw new IllegalStateException("Property is not a String");
		return putString(pDefinition.getID(), pNewValue);
	}

	public default String getString(PropertyDefinition pDefinition)
	{
		return getString(pDefinition.getID(), pDefinition.getDefaultValueString());
	}

	public boolean contains(String pID);

	public boolean remove(String pID);

	public Collection<String> getPropertyIds();

	public void copyFrom(PropertyContainer pOther);

	public boolean isModifiedState();

	public void setModifiedState(boolean pModifiedState);

	/**
	 * Puts a list using JSON serialization into the property identified by key
	 * 
	 * @param <T> The data type of the list
	 * @param key The property key where the data is stored
	 * @param list The list to store
	 */
	public default <T> void putList(String key, List<T> list)
	{
		try
		{
			final ObjectMapper MAPPER = new ObjectMapper();
			String json = MAPPER.writeValueAsString(list);
			putString(key, json);
		} catch (JsonProcessingException e)
		{
			throw new RuntimeException("Unexpected error when serializing list.", e);
		}
	}

	/**
	 * Reads a list from property key. Will return the defaultValue if the data is not defined or is
	 * empty.
	 * 
	 * The elements in the list are stored as a JSON list.
	 * 
	 * @param <T> Type of the elements in the list
	 * @param key The property key
	 * @param elementType The elements type in the list
	 * @param defaultValue The default value when missing
	 * @return The value just read
	 */
	public default <T> List<T> getList(String key, Class<T> elementType, List<T> defaultValue)
	{
		try
		{
			final ObjectMapper MAPPER = new ObjectMapper();
			String json = getString(key, null);
			// A blank string counts as missing, as does an absent key.
			if ((json == null) || json.isBlank())
			{
				return defaultValue;
			}
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
		} catch (Exception e)
		{
			// Malformed JSON is rethrown unchecked; defaultValue is not returned.
			throw new RuntimeException("Unexpected error when unserializing list.", e);
		}
	}
}
