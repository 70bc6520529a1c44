package com.ibm.norbevia.tm1;

import java.util.EnumSet;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides access to the hierarchies of a dimension.</summary>
///
//////////////////////////////////////////////////////////////////

public class Hierarchy extends Peer
{
	private Dimension
		m_Dimension;

	private String
		m_strName;

	private String
		m_strUniqueName;

	/**
	 * Dimension, name and unique name are cached at construction; the caption and every other
	 * property are read live from the native peer.
	 */
	protected Hierarchy( long nPointer, Dimension Dimension, String strName, String strUniqueName )
	{
		super(nPointer);
		m_Dimension = Dimension;
		m_strName = strName;
		m_strUniqueName = strUniqueName;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the parent dimension of the hierarchy.</summary>
	///
	/// <value>
	/// The parent dimension.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public Dimension getDimension()
	{
		// This returns the dimension passed at construction, not a fresh lookup.
		return m_Dimension;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the name of the hierarchy.</summary>
	///
	/// <value>
	/// The name of the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public String getName()
	{
		return m_strName;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the unique name of the hierarchy.</summary>
	///
	/// <value>
	/// The unique name of the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public String getUniqueName()
	{
		// This is the unique name cached at construction; it is kept separate from getName() and
		// can differ from it.
		return m_strUniqueName;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the caption of the hierarchy.</summary>
	///
	/// <value>
	/// The caption of the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native String getCaption() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the default member of the hierarchy.</summary>
	///
	/// <value>
	/// The default member of the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native String getDefaultMember() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the cardinality of the hierarchy.</summary>
	///
	/// <value>
	/// The cardinality of the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native long getCardinality() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the ordinal of the hierarchy.</summary>
	///
	/// <value>
	/// The ordinal of the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native long getOrdinal() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets number of levels in the hierarchy.</summary>
	///
	/// <value>
	/// The number of levels in the hierarchy.
	/// </value>
	///
	//////////////////////////////////////////////////////////////////

	public native long getNumLevels() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the levels and their properties.</summary>
	///
	/// <param name="levelsSubetName">The name of the subset that contains the leaf members to consider for computing the maximum level for the levels rowset.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the levels in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getLevelsRowset( String levelsSubetName ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the levels and their properties.</summary>
	///
	/// <param name="levelsSubetName">The name of the subset that contains the leaf members to consider for computing the maximum
	/// level for the levels rowset.</param>
	/// <param name="properties">The array containing the list of level's properties to select in the
	/// resulting rowset.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the levels in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getLevelsRowset( String levelsSubetName, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the hierarchy members elements.</summary>
	///
	/// <param name="baseSubsetName">The name of the base subset to filter the members on.</param>
	/// <param name="metadataSubsetName">The name of the metadata subset.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the members in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String baseSubsetName, String metadataSubsetName ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the hierarchy members elements.</summary>
	///
	/// <param name="baseSubsetName">The name of the base subset to filter the members on.</param>
	/// <param name="metadataSubsetName">The name of the metadata subset.</param>
	/// <param name="treeOperator">The tree operator used in conjunction with the base subset to determine which members to include.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the members in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String baseSubsetName, String metadataSubsetName, TreeOperator treeOperator ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the hierarchy members elements.</summary>
	///
	/// <param name="baseSubsetName">The name of the base subset to filter the members on.</param>
	/// <param name="metadataSubsetName">The name of the metadata subset.</param>
	/// <param name="treeOperators">The set of tree operators used in conjunction with the base subset to determine which members to include.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the members in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String baseSubsetName, String metadataSubsetName, EnumSet<TreeOperator> treeOperators ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the hierarchy members elements.</summary>
	///
	/// <param name="baseSubsetName">The name of the base subset to filter the members on.</param>
	/// <param name="metadataSubsetName">The name of the metadata subset.</param>
	/// <param name="treeOperator">The tree operator used in conjunction with the base subset to determine which members to include.</param>
	/// <param name="properties">The array containing the list of properties to select in the resulting rowset.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the members in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String baseSubsetName, String metadataSubsetName, TreeOperator treeOperator, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the hierarchy members elements.</summary>
	///
	/// <param name="baseSubsetName">The name of the base subset to filter the members on.</param>
	/// <param name="metadataSubsetName">The name of the metadata subset.</param>
	/// <param name="treeOperators">The set of tree operators used in conjunction with the base subset to determine which members to include.</param>
	/// <param name="properties">The array containing the list of properties to select in the resulting rowset.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the members in the hierarchy.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String baseSubsetName, String metadataSubsetName, EnumSet<TreeOperator> treeOperators, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the accessible root members.</summary>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the accessible root members.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getAccessibleRootsRowset() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a Rowset listing the accessible root members.</summary>
	///
	/// <param name="properties">The array containing the list of properties to select in the resulting rowset.</param>
	///
	/// <returns>
	/// A Rowset object to iterate a tabular representation of the accessible root members.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getAccessibleRootsRowset( String[] properties ) throws TM1Exception;

}
