/*
 * Holds one process-wide registry of property definitions in a single lazily created instance
 * obtained through instance(). putDefinition adds a definition unless one with the same ID is
 * already present, and the lookups scan the list in insertion order.
 */
package com.lanreren.util.project;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Stores all property definition / prototypes
 *
 */
public final class PropertyDefinitions{

	private ArrayList<PropertyDefinition > properties = new ArrayList<>();


	/**
	 * The holder class is initialised on the first instance() call, and JVM class initialisation
	 * creates INSTANCE exactly once.
	 */
	private static final class SingletonHolder {

	    private static final PropertyDefinitions INSTANCE = new PropertyDefinitions();
	}

	public static PropertyDefinitions instance() {
	    return SingletonHolder.INSTANCE;
	}

	private PropertyDefinitions(){
	    // no code;
	}


	public void putDefinition( final PropertyDefinition pProperty ){
		// Because equality is by ID, the first definition registered wins and any later one with
		// the same ID is silently ignored.
		if( !properties.contains( pProperty ) ) {
			properties.add(pProperty);
		}
	}
	public boolean contains( final PropertyDefinition pProperty ){
		return properties.contains(pProperty);
	}
	public @NonNull PropertyDefinition getDefinition( final String pName ){
		for( PropertyDefinition pdf : properties ){
			// An unknown ID throws instead of returning null.
			if( pdf.getID().equals(pName) )return pdf;
		}
		throw new IllegalArgumentException("Unknown property name: "+pName );
	}
	public List<PropertyDefinition > getDefinitions(){
		// Returns the internal list itself, so changes made by the caller alter the registry.
		return properties;
	}

	public List<PropertyDefinition > getDefinitionByCategory( final String pCategory ){
		ArrayList<PropertyDefinition > result = new ArrayList<>();
		for( PropertyDefinition pdf : properties ){
			// Calls equals on the stored category, so a definition whose category was set to null
			// throws here.
			if( pdf.getCategory().equals( pCategory ) ){
				result.add( pdf );
			}
		}
		return result;
	}

}
