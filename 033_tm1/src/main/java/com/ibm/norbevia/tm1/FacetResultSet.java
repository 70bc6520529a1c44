package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides access to the result of a facet model query.</summary>
///
//////////////////////////////////////////////////////////////////

public class FacetResultSet extends Peer
{

	private FacetModel
		m_FacetModel;

	/**
	 * The owning model is kept so that getFacetModel() can return it without a native call.
	 */
	protected FacetResultSet( long nPointer, FacetModel facetModel )
	{
		super(nPointer);
		m_FacetModel = facetModel;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the FacetModel of the FacetResultSet.</summary>
	///
	/// <returns>
	/// The FacetModel.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public FacetModel getFacetModel() throws TM1Exception
	{
		// This method is declared to throw TM1Exception but only returns the cached field, so in
		// practice it never throws.
		return m_FacetModel;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Lists the facet names in this FacetResultSet.</summary>
	///
	/// <returns>
	/// Array of facet names in this FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native String[] listFacets() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Lists all facet values in this FacetResultSet for the specified facet.</summary>
	///
	/// <param name="facetName">Set facet name (from list of facets in the model) for which facet values are to be listed.</param>
	///
	/// <returns>
	/// An array of all facet values defined for the specified facet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native String[] listFacetValues( String facetName ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with the facet values currently selected in the FacetResultSet.</summary>
	///
	/// <param name="facetName">Facet name for which Rowset is to be retrieved.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public Rowset getFacetsRowset( String facetName ) throws TM1Exception
	{
		// This overload forwards null properties to the native overload; it behaves like
		// FacetModel's version but works on the current selection.
		return getFacetsRowset( facetName, null );
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with the facet values currently selected in the FacetResultSet.</summary>
	///
	/// <param name="facetName">Facet name for which Rowset is to be retrieved.</param>
	/// <param name="properties">List of properties to include in the Rowset..</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getFacetsRowset( String facetName, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with the members currently selected in the FacetResultSet.</summary>
	///
	/// <param name="facetName">Facet name for which Rowset is to be retrieved.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public Rowset getMembersRowset( String facetName ) throws TM1Exception
	{
		// This overload forwards null properties to the native two-argument version.
		return getMembersRowset( facetName, null );
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with the members currently selected in the FacetResultSet.</summary>
	///
	/// <param name="facetName">Facet name for which Rowset is to be retrieved.</param>
	/// <param name="properties">List of properties to include in the Rowset..</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String facetName, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with the values currently selected in the FacetResultSet.</summary>
	///
	/// <param name="facetName">The name of the facet for which to list the values.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public Rowset getFacetValuesRowset( String facetName ) throws TM1Exception
	{
		// This overload forwards null properties to the native two-argument version.
		return getFacetValuesRowset( facetName, null );
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with the values currently selected in the FacetResultSet.</summary>
	///
	/// <param name="facetName">The name of the facet for which to list the values.</param>
	/// <param name="properties">List of properties to include in the Rowset.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to FacetResultSet.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getFacetValuesRowset( String facetName, String[] properties ) throws TM1Exception;

}
