/*
 * Builds OData request URIs for cellsets, their cells, axes and tuples, MDX set expressions and
 * cube subsets by chaining path segments and query options onto a ODataUriBuilder that the caller
 * passes in. Every method changes the builder it is given, so the result holds whatever the
 * builder already held followed by these segments. The get methods end with toString, while the
 * add methods and the ExecuteMDX and subsets methods return the builder for further chaining. In
 * every method each push() is closed by a later pop().
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;

/**
 * Builds URI/URL targeted to different entities in TM1-REST model
 *
 */
public final class RESTUriBuilder {

	private RESTUriBuilder() {
		// statics only 
	}
	
	/**
	 * Retrieves Http URI to fetch all cellset data at once
	 */
	public static String getCellSetsUri(String cellSetId, ODataUriBuilder uriBuilder) {
	
		uriBuilder
			.entityId("Cellsets", cellSetId)
			.entity("Cells")
			.select("Ordinal", "Status", "Value").select("RuleDerived", "FormatString");
			
		return uriBuilder.toString(); 
	}
	/**
	 * Returns a URI to fetch a chunk of cell data
	 */
	public static String getCellSetChunkUri(String cellSetId, long skip, long top, ODataUriBuilder uriBuilder) {
		// Standard OData paging: with skip 1000 and top 500 the server returns cells 1001 to 1500
		// of the full cell list, and count asks for the total count in the same response.
		uriBuilder.entityId("Cellsets", cellSetId)
				.entity("Cells")
				.select("Ordinal", "Status", "Value").select("RuleDerived", "FormatString").skip(skip).top(top).count();
		return uriBuilder.toString();
		
	}
	
	/**
	 * Returns a pagination URL for non-Empty cells
	 */
	public static String getCellSetFilteredChunkUri(String cellSetId, long skip, long top, ODataUriBuilder uriBuilder) {
		// With the Status filter, skip and top count only cells whose Status is above 0. So skip
		// 1000 starts at the 1001st such cell, not at ordinal 1000, and the selected Ordinal is
		// what places each returned cell.
		uriBuilder.entityId("Cellsets", cellSetId)
				.entity("Cells")
				.filterGt("Status", 0)
				.select("Ordinal", "Status", "Value").select("RuleDerived", "FormatString").skip(skip).top(top).count();
		return uriBuilder.toString();
	}
	
	public static String getCellSetsUriWithFormattedValue(String cellSetId, ODataUriBuilder uriBuilder) {
		
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entity("Cells")
		.select("Ordinal", "Status", "Value").select("RuleDerived", "FormatString")
		.select("FormattedValue");
			
		return uriBuilder.toString(); 
		
	}
	
	public static String getAxesUri(String cellSetId, ODataUriBuilder uriBuilder) {
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entity("Axes")
		.select("*");
		return uriBuilder.toString();
	}
	
	
	public static String getTuplesUri(String cellSetId, long ordinal, ODataUriBuilder uriBuilder) {
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entityId("Axes", Long.toString(ordinal))
		.entity("Tuples")
		.expand("Members")
			.push()
			.select("Name", "UniqueName", "Type", "Ordinal", "Attributes");
		
		// The helper leaves the builder inside the Members options. Hierarchy is expanded there,
		// and the last pop closes the Members scope opened above.
		addLevelParentInfo(uriBuilder)
			.expand("Hierarchy")
				.push().select("Name", "UniqueName")
				.pop()
			.pop();
			return uriBuilder.toString();
	}
	
	/**
	 * Paged form of getTuplesUri: skip and top apply to Tuples, and members carry less, leaving
	 * out Type and the hierarchy Name.
	 */
	public static String getTuplesChunkUri(String cellSetId, long ordinal, long skip, long chunkSize, ODataUriBuilder uriBuilder) {
		uriBuilder
				.entityId("Cellsets", cellSetId)
				.entityId("Axes", Long.toString(ordinal))
				.entity("Tuples").skip(skip).top(chunkSize).expand("Members")
				.push().select("Name", "UniqueName", "Ordinal", "Attributes");
		addLevelParentInfo(uriBuilder)
				.expand("Hierarchy").push().select("UniqueName").pop().pop();
		return uriBuilder.toString();
	}
	
	/**
	 * $count as a path segment asks for the bare number of tuples rather than the tuple entities.
	 */
	public static String getAxisTuplesCardinalityUri(String cellSetId, long ordinal, ODataUriBuilder uriBuilder) {
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entityId("Axes", Long.toString(ordinal))
		.entity("Tuples")
		.entity("$count");
		return uriBuilder.toString();
	}
	
	public static String getCellsetCardinalityUri(String cellSetId, ODataUriBuilder uriBuilder) {
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entity("Cells")
		.entity("$count");
		return uriBuilder.toString();
	}
	
	public static String getTuplesMembersUri(String cellSetId, long ordinal, ODataUriBuilder uriBuilder) {
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entityId("Axes", Long.toString(ordinal))
		// /Cellsets('id')/Axes(0)/Tuples	
		.entity("Tuples")
		.expand("Members")
			.push().select("Name", "UniqueName", "Type", "Ordinal", "Attributes");
			// Besides level, parent and hierarchy, members here also bring LocalizedAttributes and
			// the count of their children.
			addLevelParentInfo(uriBuilder)
			.expand("Hierarchy")
				.push().select("Name", "UniqueName")
				.pop()
				.expand("LocalizedAttributes")
				.expand("Children/$count")
			.pop();
			
			return uriBuilder.toString();
	}
	
	public static String getTuplesVerboseUri(String cellSetId, long ordinal, ODataUriBuilder uriBuilder) {
		// Level, Hierarchy, Parent, Children and LocalizedAttributes are expanded with no select,
		// so each member returns these related entities in full.
		uriBuilder
		.entityId("Cellsets", cellSetId)
		.entityId("Axes", ordinal)
		.entity("Tuples")
		.expand("Members").push()
		.select("Name", "UniqueName", "Type", "Ordinal", "Attributes")
		.expand("Level", "Hierarchy", "Parent", "Children", "LocalizedAttributes").pop();
		return uriBuilder.toString();
	}
	
	public static String getHierarchyUri(String cellSetId, long ordinal, ODataUriBuilder uriBuilder) {
		uriBuilder.entityId("Cellsets", cellSetId)
		.entityId("Axes", Long.toString(ordinal))
		.entity("Hierarchies")
		.select("UniqueName")
		.expand("Dimension").push().select("UniqueName").pop();
		return uriBuilder.toString();
	}
	
	
	/**
	 * Adds the level Number and the parent UniqueName at the current nesting depth. Its own push
	 * and pop pairs leave that depth unchanged, so it can be called inside an open expand.
	 */
	public static ODataUriBuilder addLevelParentInfo(ODataUriBuilder uriBuilder) {
		uriBuilder.expand("Level")
			.push().select("Number")
			.pop()
			.expand("Parent")
				.push().select("UniqueName")
				.pop();
		return uriBuilder;

	}
	
	public static ODataUriBuilder addLevelChildrenInfo(ODataUriBuilder uriBuilder) {
		uriBuilder.expand("Level")
			.push().select("Number")
			.pop().expand("Children/$count");
		return uriBuilder;
	}
	
	public static ODataUriBuilder addChildrenInfo(ODataUriBuilder uriBuilder) {
		uriBuilder.expand("Children/$count");
		return uriBuilder;
	}
	
	public static ODataUriBuilder addLevelParentChildrenCardinalityInfo(ODataUriBuilder uriBuilder) {
		addLevelParentInfo(uriBuilder);
		addChildrenInfo(uriBuilder);
		return uriBuilder;
	}

	/**
	 * No entity key is added, so the ExecuteMDXSetExpression segment follows whatever path the
	 * builder already holds. Member Name and Level are nested under Tuples, and the two pops
	 * return to the top level.
	 */
	public static ODataUriBuilder getExecuteMDXForSubsetLevelsUri(ODataUriBuilder uriBuilder) {
		uriBuilder.entity("ExecuteMDXSetExpression").expand("Tuples").push().expand("Members").push().select("Name").expand("Level").pop().pop();
		return uriBuilder;
	}
	
	/**
	 * Localized attributes are only expanded when dataQuery is false
	 */
	public static ODataUriBuilder getExecuteMDXSetExpressionMembers(ODataUriBuilder uriBuilder, boolean dataQuery) {
		uriBuilder.entity("ExecuteMDXSetExpression")
		.expand("Tuples")
		.push().expand("Members")
		.push()
		.select("Name", "UniqueName", "Type", "Ordinal", "Attributes");
		addLevelParentInfo(uriBuilder);
		if(!dataQuery) {
			uriBuilder.expand("LocalizedAttributes");
		}
		// Hierarchy and Children/$count are still added at Members depth. The closing pops end the
		// Members scope and then the Tuples scope, in that order.
		uriBuilder.expand("Hierarchy")
			.push().select("Name", "UniqueName")
			.pop()
			.expand("Children/$count")
			.pop()
			.pop();
		return uriBuilder;
	}
	
	/**
	 * For each dimension of the keyed cube, lists each hierarchy's UniqueName with the names of
	 * its public and private subsets.
	 */
	public static ODataUriBuilder getSubsetsETagsUri(String cubeName, ODataUriBuilder uriBuilder) {
		uriBuilder.entityId("Cubes", cubeName).entity("Dimensions")
		.select("UniqueName")
			.expand("Hierarchies")
				.push().select("UniqueName")
				.expand("Subsets").push().select("Name").pop()
				.expand("PrivateSubsets").push().select("Name").pop().pop();
		
				return uriBuilder;
	}
	
}
