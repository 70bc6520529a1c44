package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides access to a facet model query.</summary>
///
//////////////////////////////////////////////////////////////////

public class FacetModel extends Peer
{

	private String
		m_strName;

	/**
	 * The name is cached at construction, so getName() never goes to the native peer.
	 */
	protected FacetModel( long nPointer, String strName )
	{
		super(nPointer);
		m_strName = strName;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets the name of the FacetModel.</summary>
	///
	/// <returns>
	/// The name of the FacetModel.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public String getName()
	{
		return m_strName;
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Lists the facet names in this FacetModel.</summary>
	///
	/// <returns>
	/// Array of facet names in this FacetModel.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native String[] listFacets() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Lists all facet values in this FacetModel for the specified facet.</summary>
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
	/// <summary>Retrieves text detailing the specification of the FacetModel.</summary>
	///
	/// <returns>
	/// Text detailing the specification of the FacetModel.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native String getSpecification() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with Facet Value combinations in each row.</summary>
	///
	/// <param name="facetName">Facet name for which Rowset is to be retrieved.</param>
	/// <param name="facetValues">List of facet values for which Rowset is to be retrieved.</param>
	/// <param name="properties">List of properties to include in the Rowset.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to Facet Model
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getMembersRowset( String facetName, String[] facetValues, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset with Facet Value combinations in each row.</summary>
	///
	/// <param name="facetName">Facet name for which Rowset is to be retrieved.</param>
	/// <param name="facetValues">List of facet values for which Rowset is to be retrieved.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to Facet Model
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public Rowset getMembersRowset( String facetName, String[] facetValues ) throws TM1Exception
	{
		// This overload passes null for the property list; the native method then decides which
		// columns appear.
		return getMembersRowset( facetName, facetValues, null );
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset in which each row contains one facet value combination.</summary>
	///
	/// <param name="facetName">The name of the facet to be retrieved.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to Facet Model
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public Rowset getFacetsRowset( String facetName ) throws TM1Exception
	{
		// Same as above: the single-argument form forwards null properties to the native
		// two-argument overload.
		return getFacetsRowset( facetName, null );
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset in which each row contains one facet value combination.</summary>
	///
	/// <param name="facetName">The name of the facet to be retrieved.</param>
	/// <param name="properties">List of properties to include in the Rowset..</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to Facet Model
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getFacetsRowset( String facetName, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset in which each row contains one facet value combination for the specified facet.</summary>
	///
	/// <param name="facetName">The name of the facet for which to list the values.</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to Facet Model
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public Rowset getFacetValuesRowset( String facetName ) throws TM1Exception
	{
		// This overload forwards null properties, leaving column selection to the native
		// implementation.
		return getFacetValuesRowset( facetName, null );
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Retrieves a Rowset in which each row contains one facet value combination for the specified facet.</summary>
	///
	/// <param name="facetName">The name of the facet for which to list the values.</param>
	/// <param name="properties">List of properties to include in the Rowset..</param>
	///
	/// <returns>
	/// A Rowset with multiples columns detailing different facets and their values related to Facet Model
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getFacetValuesRowset( String facetName, String[] properties ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Executes given query on Facet Model and retrieves a Facet Result Set.</summary>
	///
	/// <param name="query">The query definition to be executed.</param>
	///
	/// <returns>
	/// A Facet Result Set interface to acquire the result as a table.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native FacetResultSet executeQuery( String query ) throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Executes given query on Facet Model and retrieves a Facet Result Set.</summary>
	///
	/// <param name="query">The query definition to be executed.</param>
	/// <param name="options">The options of the Facet Query execution.</param>
	///
	/// <returns>
	/// A Facet Result Set interface to acquire the result as a table.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native FacetResultSet executeQuery( String query, int options ) throws TM1Exception;

}
