package com.ibm.norbevia.internal.ombridge.schema;

import java.util.Collection;
import java.util.HashMap;

/**
 * The <code>Schema</code> class represents a schema with a name and a list of types.
 * <p>
 * Each type defined in a schema file with a unique name is represented with an instance of the
 * <code>Type</code> interface.
 */
public class Schema
{
	private final String				name;
	private final String				namespace;
	private HashMap<String, Type>	types;

	/**
	 * Constructs an (initially empty) schema.
	 * 
	 * @param name Name of the schema.
	 * @param namespace Namespace of the schema.
	 */
	public Schema(String name, String namespace)
	{
		this.name = name;
		this.namespace = namespace;
		types = new HashMap<String, Type>();
	}

	/**
	 * Get the name of the schema.
	 * <p>
	 * The name of a schema is set at creation.
	 * <p>
	 * 
	 * @return Name of the schema.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get namespace of the schema.
	 * <p>
	 * The namespace of a schema is set at creation.
	 * <p>
	 * 
	 * @return Namespace of the schema.
	 */
	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * Get a specific type in the schema.
	 * <p>
	 * 
	 * @param name Name of the type.
	 * 
	 * @return The type with the specified name, or <code>null</code> if no such type exists.
	 */
	public Type getType(String name)
	{
		// Names are matched exactly, with no namespace prefix.
		return types.get(name);
	}

	/**
	 * Get a collection of all types of the schema.
	 * <p>
	 * Schema types are managed in a hash map. That is, the order of types in the returned collection
	 * is undefined.
	 * <p>
	 * 
	 * @return Collection of types.
	 */
	public Collection<Type> types()
	{
		// This returns a live view of the map, so types added later appear in it.
		return types.values();
	}

	/**
	 * Add a type to the schema.
	 * <p>
	 * When defining a new type, a schema controls if the name of the type duplicates another type.
	 * <p>
	 * 
	 * @param t Type to be added.
	 * 
	 * @exception IllegalStateException The name of this type duplicates another type's name.
	 */
	public void addType(Type t)
	{
		// Names must be unique within the schema. A type already placed in another schema makes
		// setSchema throw, after it has been added here.
		String name = t.name();
		Type old = types.put(name, t);
		if (old != null)
		{
			// Puts the original type back so that a rejected duplicate leaves the map as it was.
			types.put(name, old);
			throw new IllegalStateException("Duplicate type: " + name);
		}
		// The schema is set only after the name is accepted, so a rejected type keeps its schema
		// field unset.
		t.setSchema(this);
	}
}
