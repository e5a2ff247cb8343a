/*
 * Describes one configurable property: an ID, a display name, a description, a category, a default
 * value and a predicate for whether it is enabled, all set by the static of factories. The runtime
 * class of the default value is the property's type, so getType and every typed getter inspect
 * that object and throw IllegalStateException when its class does not match. Equality, hashing and
 * ordering look only at the ID, and the category can still be changed after creation through
 * setCategory.
 */
package com.lanreren.util.project;

import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class PropertyDefinition
    implements Comparable< PropertyDefinition >{

	private String category;

	public String getCategory() {
	    return category;
	}

    public enum TYPE {
		STRING,
		BOOLEAN,
		INTEGER,
		PERCENT,
		REGEX,
		PASSWORD,
        URI,
        ENUM;
	    /**
	     * Tests the classes in the order written and returns the first match, so a Long or Double
	     * default falls through and throws. A null argument fails at pObj.getClass() with a
	     * NullPointerException rather than the intended message.
	     */
	    static TYPE of( final Object pObj ){
	    	if( pObj instanceof String )return STRING;
	    	if( pObj instanceof Integer )return INTEGER;
	    	if( pObj instanceof Percentage )return PERCENT;
	    	if( pObj instanceof Boolean )return BOOLEAN;
	    	if( pObj instanceof URI )return URI;
	    	if( pObj instanceof RegExString )return REGEX;
	    	if( pObj instanceof PassString )return PASSWORD;
	    	if (pObj instanceof Enum) return ENUM;
	    	throw new IllegalArgumentException( "Unsupported pbject type "+pObj.getClass().getName() );
	    }
	}

	public @NonNull String getID() {
		return id;
	}
	@Override
	public @NonNull String toString(){
		// Throws NullPointerException when the definition was built with a null name.
		return Objects.requireNonNull(name);
	}
	public @NonNull String getName() {
		return Objects.requireNonNull(name);
	}
	public String getDescription() {
		return description;
	}

	/**
	 * A String default is returned unchanged and an enum default is returned as its constant name,
	 * so a default of RED gives "RED". Every other type throws, which means this getter cannot be
	 * used for Boolean, Integer or Percentage properties.
	 */
	public @NonNull String getDefaultValueString() {
	    Objects.requireNonNull(defaultValue, "Default value must be povided.");
        if (defaultValue instanceof String s) {
            return s;
        } else if (defaultValue instanceof Enum<?> value) {
            return value.name();
        }
	    throw new IllegalStateException("Property type must be String");
	}

    /**
     * Collects the names of every constant of the default's enum in declaration order and returns
     * them as an unmodifiable list. getDeclaringClass is used instead of getClass so that
     * constants with their own bodies still resolve to the enum type.
     */
    public List<String> getEnumValues() {
        if (defaultValue instanceof Enum<?> defaultEnum) {
            Enum<?>[] constants = defaultEnum.getDeclaringClass().getEnumConstants();
            List<String> values = new ArrayList<>(constants.length);
            for (Enum<?> constant : constants) {
                values.add(constant.name());
            }
            return List.copyOf(values);
        }
        throw new IllegalStateException("Property type must be an enum");
    }

	public RegExString  getDefaultValueRegEx(){
		if( defaultValue instanceof RegExString )return (RegExString)defaultValue;
		throw new IllegalStateException("Property type must be RegExString");
	}
	public Object getDefaultValue(){
		if( defaultValue == null )throw new IllegalStateException("Default value must be an object");
		return defaultValue;
	}

	public boolean getDefaultValueBoolean(){
		if( defaultValue instanceof Boolean )return (Boolean)defaultValue;
		throw new IllegalStateException("Property type must be Boolean");
	}
	public Integer getDefaultValueInt(){
		if( defaultValue instanceof Integer )return (Integer)defaultValue;
		throw new IllegalStateException("Property type must be Integer");
	}
	public @NonNull Percentage getDefaultValuePercent(){
        if( defaultValue instanceof Percentage )return (Percentage)defaultValue;
	    throw new IllegalStateException("Property type must be Percentage");
	}


	/**
	 * Stays empty only until a factory assigns the caller's ID.
	 */
	private @NonNull String id = "";
	private String name;
	private String description;
	private Object defaultValue;
	/**
	 * Evaluated against a PropertyContainer to decide whether the property applies; definitions
	 * made by the shorter factories get a predicate that always returns true.
	 */
	private Predicate< PropertyContainer > isEnabled;

	public Predicate<PropertyContainer> getIsEnabled() {
		return isEnabled;
	}



	public static @NonNull PropertyDefinition of(
			final String pID,
			final String pName,
			final String pDesc,
			final @Nullable Object pDefault ){
		// Gives an empty category, so the definition is returned by getDefinitionByCategory("").
		return of(pID, pName, pDesc, pDefault, "");
	}
	public static @NonNull PropertyDefinition of(
            final String pID,
            final String pName,
            final String pDesc,
            final @Nullable Object pDefault,
            final String pCategory){
		return of(pID, pName, pDesc, pDefault, pCategory, (p) -> true);
	}

	public static @NonNull PropertyDefinition of(
			final String pID,
			final String pName,
			final String pDesc,
			final @Nullable Object pDefault,
			final String pCategory,
			final Predicate< PropertyContainer > pIsEnabled){

		// A null default is rejected because the type is derived solely from the default value's
		// class. The ID check looks only for the space character, so a key containing a tab would
		// pass.
		if( pDefault == null )throw new InvalidParameterException("default value can not be null");
		if( pID.indexOf(' ') >= 0 )throw new InvalidParameterException("key value can not contain spaces");

		PropertyDefinition pd = new PropertyDefinition();
		pd.defaultValue = pDefault;
		pd.id = Objects.requireNonNull(pID, "Property ID can not be null");
		pd.name = pName;
		pd.description = pDesc;
		pd.category = pCategory;
		pd.isEnabled = pIsEnabled;

		return pd;
	}

	/**
	 * Get the property data type.
	 * @return the {@link TYPE}
	 */
	public TYPE getType() {
		// The type is recomputed from the default value on every call instead of being stored.
		return TYPE.of(this.defaultValue);
	}

	@Override
	public int compareTo(PropertyDefinition pOther) {
		// Orders definitions lexicographically by ID, which agrees with equals.
		return this.id.compareTo(pOther.id);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id, which is all that equals compares.
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object pObject){
		if(this == pObject)return true;
		if(pObject == null)return false;
		if(!(pObject instanceof PropertyDefinition))return false;
		final PropertyDefinition other = (PropertyDefinition) pObject;
		// Two definitions with the same ID but different names or defaults count as equal, and
		// PropertyDefinitions relies on this to skip duplicates.
		if (!id.equals(other.id))return false;
		return true;
	}

	
	public void setCategory( final String pCategory ){
		this.category = pCategory;
	}

	public @NonNull Enum<?> getDefaultValueEnum() {
        if (defaultValue instanceof Enum) {
            return (Enum<?>) defaultValue;
        }
        throw new IllegalStateException("Property type must be Enum<?>");
    }
}
