package com.norbevia.xqe.data.model;

/**
 * A class that holds the parts of {@link CapabilitiesKey} other than the type 
 * of the data source.
 * 
 */
public class CapabilitiesKeyParts {

	/**
	 * A shared - hence final static - instance of {@code CapabilitiesKeyParts}
	 * that is NULL for every field.
	 */
	public static final CapabilitiesKeyParts NULL_KEY_PARTS = new CapabilitiesKeyParts();
	
	/**
	 * All fields are optional and may be null; only isGenericJDBC can be changed after
	 * construction.
	 */
	private final String version;
	private final String subtype;
	private final String driverName;
	private final String driverVersion;
	private final String typeOverride;
	/**
	 * Not final and not set by any constructor. A caller must call setGenericJDBC before the parts
	 * are handed to CapabilitiesKey, which copies the flag when it is built.
	 */
	private boolean isGenericJDBC = false;
	/**
	 * Field to hold the connectionString of the data source, if any.
	 */
	private final String connectionString;
	
	/**
	 * The argument order (type override, subtype, version, and so on) is not the order of the
	 * fields; the shorter constructors rely on it.
	 */
	public CapabilitiesKeyParts(
			final String aTypeOverride, final String aSubtype, final String aVersion,
			final String dName, final String dVersion, final String aConnectionString) {
		
		this.version = aVersion;
		this.subtype = aSubtype;
		this.typeOverride = aTypeOverride;
		this.driverName = dName;
		this.driverVersion = dVersion;
		this.connectionString= aConnectionString;
	}
	
	public CapabilitiesKeyParts(
			final String aSubtype, final String aVersion) {
		this(null, aSubtype, aVersion, null, null, null);
	}

	public CapabilitiesKeyParts(
			final String aVersion) {
		this(null, null, aVersion, null, null, null);
	}

	private CapabilitiesKeyParts() {
		this(null, null, null, null, null, null);
	}

	/**
	 * Get the version portion of the capabilities key parts.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Get the subtype portion of the capabilities key parts.
	 * 
	 * @return the subtype 
	 */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * Get the provider type for the capabilities key parts.
	 * 
	 * @return the type of the specified data source.
	 */
	public String getType(IDataSource dataSource) {
		// Ignores this object's fields and asks the data source, which may resolve and cache its
		// type as a side effect.
		return dataSource.getType();
	}

	/**
	 * @return the typeOverride
	 */
	public String getTypeOverride() {
		return typeOverride;
	}

	/**
	 * @return the isGenericJDBC
	 */
	public boolean isGenericJDBC() {
		return isGenericJDBC;
	}

	/**
	 * @param isGenericJDBC the isGenericJDBC to set
	 */
	public void setGenericJDBC(boolean isGenericJDBC) {
		this.isGenericJDBC = isGenericJDBC;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverVersion() {
		return driverVersion;
	}
	
	/**
	 * @return the connectionString  
	 */
	public String getConnectionString() {
		return connectionString;
	}

}
