package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Describes the way elements within an dimension hierarchy might
/// be ordered along with the order DimensionElementOrder parameters.</summary>
///
//////////////////////////////////////////////////////////////////

public class DimensionElementOrderInfo
{

	/**
	 * The order kind and direction are fixed at construction; no setters exist, so an instance
	 * cannot change once it is built.
	 */
	private DimensionElementOrder
		m_eOrder;

	private boolean
		m_bAscending;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Constructor.</summary>
	///
	/// <param name="eOrder">The order to apply to the elements.</param>
	/// <param name="bAscending">If <b>true</b> the elements are ordered ascending,
	/// otherwise, descending.</param>
	///
	//////////////////////////////////////////////////////////////////

	public DimensionElementOrderInfo( DimensionElementOrder eOrder, boolean bAscending )
	{
		// A null order is stored unchanged; the constructor does not check for it, so callers that
		// read getOrder() must handle null themselves.
		m_eOrder = eOrder;
		m_bAscending = bAscending;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the order.</summary>
	///
	/// <value>
	/// The order for elements.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public DimensionElementOrder getOrder()
	{
		return m_eOrder;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a value that indicates whether the order is ascending.</summary>
	///
	/// <value>
	/// <b>true</b> if the order is ascending; otherwise, <b>false</b>.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public boolean isAscending()
	{
		return m_bAscending;
	}

}
