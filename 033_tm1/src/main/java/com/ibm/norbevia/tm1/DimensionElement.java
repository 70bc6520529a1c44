package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides access to an element of a dimension.</summary>
///
//////////////////////////////////////////////////////////////////

public class DimensionElement extends Peer
{

	/**
	 * Set once in the constructor and never reassigned, so an element stays tied to the dimension
	 * it was created from.
	 */
	private Dimension
		m_Dimension;

	private String
		m_strName;

	private String
		m_strCaption;

	private DimensionElementType
		m_eType;

	/**
	 * No code in this class reads or writes this field; hasParents() asks the native peer on every
	 * call, so the answer always reflects the server's current state.
	 */
	private boolean
		m_bHasParents;

	/**
	 * No code in this class reads or writes this field; hasComponents() goes to the native peer on
	 * every call, so the value is always live.
	 */
	private boolean
		m_bHasComponents;

	// Peer.

	protected DimensionElement( long nPointer, Dimension Dimension, String strName, String strCaption, DimensionElementType eType, long nIndex, long nLevel )
	{
		// The native pointer is stored first in Peer, so every native method below acts on this
		// handle.
		super(nPointer);

		// Name, caption, type, index and level are captured when the element is created and are
		// not refreshed, so they can go stale if the server changes the element later.
		m_Dimension = Dimension;
		m_strName = strName;
		m_strCaption = strCaption;
		m_eType = eType;
		// Index and level are passed straight through with no range check; any value the caller
		// supplies, including a negative one, is stored unchanged.
		m_nIndex = nIndex;
		m_nLevel = nLevel;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the dimension owning this element.</summary>
	///
	/// <value>
	/// The dimension of this element.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public Dimension getDimension()
	{
		return m_Dimension;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the name of the element.</summary>
	///
	/// <value>
	/// The name of the element.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public String getName()
	{
		return m_strName;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the caption of the element.</summary>
	///
	/// <value>
	/// The caption of the element.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public String getCaption()
	{
		return m_strCaption;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the type of the element.</summary>
	///
	/// <value>
	/// The element's type.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public DimensionElementType getType()
	{
		return m_eType;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a value that indicates whether the element has any parents.</summary>
	///
	/// <value>
	/// <b>true</b> if the element has at least one parent; otherwise, <b>false</b>.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native boolean hasParents();

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a value that indicates whether the element has any components. A component is a child
	/// within an element hierarchy.</summary>
	///
	/// <value>
	/// <b>true</b> if the element has at least one component; otherwise, <b>false</b>.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native boolean hasComponents();

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the index of the element.</summary>
	///
	/// <value>
	/// The index of the element.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public long getIndex()
	{
		// This is the index cached at construction. It does not re-query the server, so reordering
		// the dimension afterwards does not change it.
		return m_nIndex;
	}
	/**
	 * This field is declared next to its getter instead of with the other fields; it is assigned
	 * only in the constructor.
	 */
	private long
		m_nIndex;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the level in the element's hierarchy.</summary>
	///
	/// <value>
	/// The level of the element in its hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public long getLevel()
	{
		// This is the level cached at construction. It does not follow later changes to the
		// hierarchy.
		return m_nLevel;
	}
	/**
	 * This field is assigned only in the constructor and is read only by getLevel().
	 */
	private long
		m_nLevel;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the list of parent elements to this element. A parent
	/// is a consolidated element directly above this element in a hierarchy.</summary>
	///
	/// <returns>An array of parent elements.</returns>
	///
	//////////////////////////////////////////////////////////////////

	public native DimensionElement[] listParents() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the list of component elements to this element. A component is an
	/// element directly below this element in a hierarchy.</summary>
	///
	/// <returns>An array of component elements.</returns>
	///
	//////////////////////////////////////////////////////////////////

	public native DimensionElement[] listComponents() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the element's attribute value of type string.</summary>
	///
	/// <param name="attributeName">The name of the attribute to retrieve.</param>
	///
	/// <returns>The value of the element's attribute.</returns>
	///
	//////////////////////////////////////////////////////////////////

	public native String getAttributeStringValue(String attributeName) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the element's attribute value of type double.</summary>
	///
	/// <param name="attributeName">The name of the attribute to retrieve.</param>
	///
	/// <returns>The value of the element's attribute.</returns>
	///
	//////////////////////////////////////////////////////////////////

	public native double getAttributeDoubleValue(String attributeName) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Set the element's attribute value of type string.</summary>
	///
	/// <param name="attributeName">The name of the attribute to set.</param>
	/// <param name="value">The value to assign to the attribute.</param>
	///
	//////////////////////////////////////////////////////////////////

	public native void setAttributeValue(String attributeName, String value) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Set the element's attribute value of type double.</summary>
	///
	/// <param name="attributeName">The name of the attribute to set.</param>
	/// <param name="value">The value to assign to the attribute.</param>
	///
	//////////////////////////////////////////////////////////////////

	public native void setAttributeValue(String attributeName, double value) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the security status of the element, which is
	/// of the ObjectSecurityStatusType type.</summary>
	///
	/// <value>
	/// A value of ObjectSecurityStatusType, indicating the status of the element.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native ObjectSecurityStatusType getSecurityStatus() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Locks the element.</summary>
	///
	//////////////////////////////////////////////////////////////////

	public native void lock() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Unlocks the element.</summary>
	///
	//////////////////////////////////////////////////////////////////

	public native void unlock() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Reserves the element.</summary>
	///
	//////////////////////////////////////////////////////////////////

	public native void reserve() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Releases the element.</summary>
	///
	//////////////////////////////////////////////////////////////////

	public native void release() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the name of the user that currently reserves or locks the element.</summary>
	///
	/// <value>
	/// The name of the user that currently reserves or locks the element.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native String getSecurityOwner() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a value that indicates whether the specified element is a parent.</summary>
	///
	/// <param name="elementName">The name of the element that should be evaluated.</param>
	///
	/// <value>
	/// <b>true</b> if the specified element is a parent; otherwise, <b>false</b>.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native boolean isParent(String elementName) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a value that indicates whether the specified element is a component of this element.</summary>
	///
	/// <param name="elementName">The name of the element that should be evaluated.</param>
	///
	/// <value>
	/// <b>true</b> if the specified element is a component; otherwise, <b>false</b>.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native boolean isComponent(String elementName) throws TM1Exception;

}
