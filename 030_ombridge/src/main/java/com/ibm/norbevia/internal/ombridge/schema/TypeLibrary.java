package com.ibm.norbevia.internal.ombridge.schema;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class serves as container of the schemas, user capabilities and passthrough
 * elements of a TM DS version and build.
 */
public class TypeLibrary
{
	/** TM DS release version this class is based on */
	private String							version;

	/** TM DS build number */
	private BuildNumber						build;

	/** Supported schemas by name and by namespace */
	private HashMap<String, Schema>			byName;
	/**
	 * Kept in step with byName: addSchema fills both maps or neither.
	 */
	private HashMap<String, Schema>			byNamespace;

	/** TM DS User Capabilities mapping */
	private Map<String, Integer>			mapCapabilities;

	/** set of supporting passthrough element */
	private Set<String>						setPassthrough;

	private UserCapabilityBitEncoder capabilityEncoder; 

	/**
	 * Constructs an instance.
	 */
	public TypeLibrary(String version, String build)
	{
		byName = new HashMap<String, Schema>();
		byNamespace = new HashMap<String, Schema>();
		this.version = version;
		// A build string that cannot be parsed gives a BuildNumber that is greater than every real
		// build.
		this.build = new BuildNumber(build);
		mapCapabilities = new HashMap<String, Integer>();
		setPassthrough = new HashSet<String>();
		capabilityEncoder = new UserCapabilityBitEncoder(); 
	}

	/**
	 * Get the version of the TM DS this object is based on.
	 * <p>
	 * 
	 * @return TM DS version as a string.
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Get build number of the TM DS this object is based on.
	 * 
	 * @return TM DS build number
	 */
	public BuildNumber getBuildNumber()
	{
		return build;
	}

	/**
	 * Add a schema to the type library.
	 * <p>
	 * 
	 * @param schema Schema to add.
	 */
	public void addSchema(Schema schema)
	{
		String name = schema.getName();
		String ns = schema.getNamespace();
		// Both checks run before either put, so a duplicate name or namespace leaves both maps
		// unchanged.
		if (byName.containsKey(name))
			throw new IllegalStateException("Duplicate schema name: " + name);
		if (byNamespace.containsKey(ns))
			throw new IllegalStateException("Duplicate schema URI: " + ns);
		byName.put(name, schema);
		byNamespace.put(ns, schema);
	}

	/**
	 * Get the schema with the specified name.
	 * 
	 * @param name Name of the schema.
	 * 
	 * @return Schema or <code>null</code> if no schema with the specified name is defined.
	 */
	public Schema getSchemaByName(String name)
	{
		return byName.get(name);
	}

	/**
	 * Get the schema by its namespace.
	 * 
	 * @param ns URI of the schema.
	 * 
	 * @return Schema or <code>null</code> if no schema with the specified URI is defined.
	 */
	public Schema getSchemaByNamespace(String ns)
	{
		return byNamespace.get(ns);
	}

	/**
	 * Get all schemas stored in the type library.
	 * 
	 * @return a collection containing all schemas
	 */
	public Collection<Schema> schemas()
	{
		return byName.values();
	}

	/**
	 * Get TM DS user capability mapping of capability names to bit mask values
	 * 
	 * @return map of capability names to values
	 */
	public Map<String, Integer> getCapabilities()
	{
		// This returns the live map, so the capabilities are filled in by callers.
		return mapCapabilities;
	}

	/**
	 * This method is used to get the set of all supported
	 * passthrough elements.
	 * 
	 * @return set of names of supported passthroughs.
	 */
	public Set<String> getPassthrough()
	{
		return setPassthrough;
	}
	
	/**
	 * Delegates to the encoder, which is separate from mapCapabilities.
	 */
	public int getMaxBitIndex()
	{
		return capabilityEncoder.getMaxBitIndex() ; 
	}

	public UserCapabilityBitEncoder getUserCapabilityBitEncoder() 
	{
		return capabilityEncoder ;
	}
}
