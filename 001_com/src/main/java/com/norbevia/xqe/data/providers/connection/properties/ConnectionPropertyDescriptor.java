package com.norbevia.xqe.data.providers.connection.properties;

/**
 * Describes a connection string property for a data provider.  The descriptor
 * specifies everything about the property except its value.
 */
public final class ConnectionPropertyDescriptor {

	/**
	 * The descriptor keeps no copy of its collaborators; the condition and constraint objects are
	 * shared as given.
	 */
	private final String name;                       // property name
	private final ConnectionPropertyType type;       // property type
	private final ConnectionPropertyUse use;         // property use (required, etc)
	/**
	 * Only CONDITIONAL properties consult this, and a null here makes an unset conditional
	 * property valid.
	 */
	private final IUseCondition useCondition;        // property use condition
	/**
	 * When null, any value that passes the type check is accepted.
	 */
	private final IValueConstraint valueConstraint;  // property value constraint
	
	/**
	 * Creates a new descriptor.
	 * 
	 * @param theName              the name
	 * @param theType              the type
	 * @param theUse               the use
	 * @param theUseCondition      the use condition for conditional properties;
	 *                             null for non-conditional properties
	 * @param theValueConstraint   the value constraint; null for no constraint
	 */
	public ConnectionPropertyDescriptor(String theName,
			                            ConnectionPropertyType theType,
			                            ConnectionPropertyUse theUse,
			                            IUseCondition theUseCondition,
			                            IValueConstraint theValueConstraint) {
		this.name = theName;
		this.type = theType;
		this.use = theUse;
		this.useCondition = theUseCondition;
		this.valueConstraint = theValueConstraint;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the type
	 */
	public ConnectionPropertyType getType() {
		return type;
	}

	/**
	 * @return the use
	 */
	public ConnectionPropertyUse getUse() {
		return use;
	}

	/**
	 * @return the use condition; null for non-conditional properties
	 */
	public IUseCondition getUseCondition() {
		return useCondition;
	}

	/**
	 * @return the value constraint; null if no constraint
	 */
	public IValueConstraint getValueConstraint() {
		return valueConstraint;
	}
}
