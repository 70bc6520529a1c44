package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * Represents a MFW package object, traceable to a MFW
 * <tt>Namespace</tt>
 * object.
 */
@SuppressWarnings("serial")
class MFWNamespace extends MFWAccessedViaShortcut implements INamespace {
	
	protected String  name        = null;
	private   String  id          = null;
	private   String  v5UniqueName = null;

    static final long serialVersionUID = 7647274105530911872L;
	
	/**
	 * Constructor for <tt>MFWNamespace</tt>
	 * @param mfwConnection
	 * @param mfwHandle
	 */
	MFWNamespace(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	/**
	 * As per InterfaceMetadata
	 */
	public MetadataType getObjectType() {
		return MetadataType.NAMESPACE;
	}

	/**
	 *As per IMetadata
	 */
    public String toString() {
        return getName();
    }

	/**
	 *As per IMetadata
	 * Uniquename method not needed here returning null
	 */
	public String getUniqueName() {
		return null;
	}

	/**
	 * As per IMetadata
	 */
	public String getName() {
		// The name comes from the shortcut when this namespace is reached through one, otherwise
		// from the model; either result is cached on first call.
		if (name == null) {
			if (getShortcut() != null) {
				name = getShortcut().getName();
			} else {
				name = queryName();
			}
		}

		return name;
	}

	/**
	 * As per IMetadata
	 */
	@Override
    public String getDescription()
	{
		if ( description == null )
			description = queryDescription();
		return description;
	}

	/**
	 * As per IMetadata
	 */
	@Override
    public String getScreenTip()
	{
		if ( screenTip == null )
			screenTip = queryScreenTip();
		return screenTip;
	}

	/**
	 * As per IModelObject
	 */
	public String getV5UniqueName() {
		if( v5UniqueName == null ) {
			// Derived from getName(), so it follows the shortcut name when a shortcut is present.
			v5UniqueName = UniqueNameGenerator.createUniqueName(this.getName());
		}
		return v5UniqueName;
	}

	/**
	 * As per IMetadata
	 */
	public String getID() {
		if(id == null) {
			// Queried once and cached; a null result is queried again on the next call.
			id = queryValue(MFWModelRes.getInstance().RID_ID, new short[] {});
		}
		return id;
	}

	/**
	 * As per IModelObject
	 */
	public boolean isCube() {
		// Not cached: every call asks the gateway again.
		return getConnection().getGateway()
				.getObjectBooleanPropertyValue(getHandle(), MFWModelRes.getInstance().RID_isCube);
	}
}
