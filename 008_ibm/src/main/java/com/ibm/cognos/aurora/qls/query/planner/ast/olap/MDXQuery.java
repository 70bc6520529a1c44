/*
 * Represents the root of an MDX query whose children include calculated-member definitions, edges,
 * dimension lines and a from-cube node. It carries query-wide flags and cell properties in its
 * property map and id counters in fields. getQueryString picks either the XML query-spec form from
 * dumpFormattedXMLQuery or MDX text from writeFormattedText, based on the IS_MDQUERY_SPEC flag.
 * Data-source, catalog, cube and provider lookups all go through the from-cube child that
 * getMDXFrom finds by type, and the calculated-member counter feeds the unique names built by
 * createCalculatedMemberUniqueName.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.query.provider.dim.IMDQuery;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MDXQuery extends OLAPQueryNode implements IMDQuery {

	/**
	 * Keys of boolean flags held in the node's property map; each getter below treats an unset key
	 * as false.
	 */
	public static final String PROP_IS_MDQUERY_SPEC= "IS_MDQUERY_SPEC";
	public static final String PROP_IS_BLUENOSE= "IS_BLUENOSE";
	public static final String PROP_IS_PXJ_ENABLED= "IS_PXJ_ENABLED";


	public static final String PROP_INCLUDE_CALCULATED_MEMBERS= "INCLUDE_CALCULATED_MEMBERS";
	public static final String PROP_NULL_EXPRESSION_BEHAVIOR= "NULL_EXPRESSION_BEHAVIOR";
	public static final String PROP_NULL_SUPPRESSION_QUERY_HINT= "NULL_SUPPRESSION_QUERY_HINT";
	/**
	 * Prefix and suffix stem that createCalculatedMemberUniqueName passes to createMDXIdentifier,
	 * with the stem followed by the next calculated-member id.
	 */
	public static final String AURORA_PREFIX = "AURORA";
		public static final String CALC_MEMBER = "_CM";

	/**
	 * createMDXIdentifier keeps names shorter than this, truncating the expose name when the parts
	 * would not fit.
	 */
	public static final int MDX_IDENTIFIER_MAXIMUM_LENGTH = 98;

	public static final String CLOSE_SQUARE_BRACKET = "]";
	public static final String DOT_OPEN_SQUARE_BRACKET = ".[";
		private static final String AT_MEMBER = DOT_OPEN_SQUARE_BRACKET+"@MEMBER]";

	public static final String AXIS_TUPLE_LIMITS_PROPERTY = "axisTupleLimits";
	

	/**
	 * The first three counters start at -1 so their pre-increment getters return 0 first; the
	 * caching counter starts at 0, so its first id is 1.
	 */
	private int latestCalculatedMemberId = -1;
	private int latestNamedSetId = -1;
	private int latestSetAliasId = -1;
	private int latestCachingId = 0;

	/**
	 * The constructor installs the cell-properties object that getCellProperties and the text and
	 * XML writers later cast back without a check.
	 */
	public MDXQuery()
	{
		super();
		// Setting custom properties.
		setPropertyValue("cellProperties", new MDXCellProperties());
	}


	public int getType() {
		return QueryNodeTypeEnum.MDX_QUERY;
	}

	public boolean isOfCategory(int category)
	{
		// A query node also reports itself in the MDX_MEMBERS category, ahead of whatever the
		// superclass decides.
		if (category == QueryNodeTypeEnum.MDX_MEMBERS)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

	public MDXCellProperties getCellProperties()
	{
		return (MDXCellProperties)getPropertyValue("cellProperties");
	}

	public void addCellProperty(String cellProperty)
	{
		// The planning environment is told the tree changed before the cell-property list is
		// edited; the two methods below follow the same order.
		getPlanningEnvironment().setTreeHasBeenModified();
		getCellProperties().addCellProperty(cellProperty);
	}

	public void removeCellProperty(String cellProperty)
	{
		getPlanningEnvironment().setTreeHasBeenModified();
		getCellProperties().removeCellProperty(cellProperty);
	}

	public void clearCellProperties()
	{
		getPlanningEnvironment().setTreeHasBeenModified();
		getCellProperties().clearCellProperties();
	}

	public int getNextCalculatedMemberId() {
		return ++this.latestCalculatedMemberId;
	}

	public int getNextNamedSetId() {
		return ++this.latestNamedSetId;
	}

	public int getNextSetAliasId() {
		return ++this.latestSetAliasId;
	}

	public int getNextCachingId() {
		return ++this.latestCachingId;
	}

	public MDXFromCube getMDXFrom()
	{
		// The first child of type MDX_FROM_CUBE is used; when none exists an internal error is
		// reported with the message below.
		MDXFromCube fromCube = (MDXFromCube)getFirstChildByType(QueryNodeTypeEnum.MDX_FROM_CUBE);
		if (null == fromCube)
		{
			throwInternalError("Unable to find the child MDXFromCube node.");
		}
		return fromCube;
	}

	public int getNumberOfEdges(){
		return getEdges().length;
	}

	public int getNumberOfEdgesWithChildren(){
		int edgeWithChildrenCount = 0;
		// Counts edges that have at least one child, e.g. three edges with one empty give 2.
		for (MDXEdge currEdge : getEdges()){
			if (currEdge.getNumberChildren() != 0){
				edgeWithChildrenCount++;
			}
		}
		return edgeWithChildrenCount;
	}


	/**
	 * Builds a new array on each call, holding only MDX_EDGE children in child order.
	 */
	public MDXEdge[] getEdges(){
		List<MDXEdge> edges = new ArrayList<MDXEdge>();
	    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while(childIterator.hasNext())
		{
			IXQEQueryNode child = childIterator.next();
			if(child.getType() == QueryNodeTypeEnum.MDX_EDGE ){
				edges.add((MDXEdge)child);
			}
		}
		return edges.toArray(new MDXEdge[edges.size()]);
	}

	/**
	 * Matches by identity and returns the position among edges only, e.g. for children [calc
	 * member, edge A, edge B], edge B gives 1; an edge not found raises QLSRuntimeException with
	 * PLN_PlanFailed.
	 */
	public int getEdgeOrdinal(MDXEdge edge){
		MDXEdge[] edges = getEdges();
		for(int edgeIndex = 0 ; edgeIndex <  edges.length; edgeIndex++){
			if( edges[edgeIndex] == edge){
				return edgeIndex;
			}
		}
		throw new QLSRuntimeException( CoreMessageKeys.PLN_PlanFailed );
	}


	public void writeFormattedText(StringBuilder buffer)
	{
		int idx=0, i=0;
		int nChildren = getNumberChildren();

		boolean withClauseDone = false;
		// Calculated-member definitions are gathered into one WITH clause: the first adds the
		// keyword, and each sits on its own indented line.
		for (idx = 0; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild( idx );
			if( child.getType() == QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION ) {
				if( withClauseDone ) {
					buffer.append("\n");
					buffer.append("  ");
					child.writeFormattedText(buffer);
				} else {
					withClauseDone = true;
					buffer.append("WITH");
					buffer.append("\n");
					buffer.append("  ");
					child.writeFormattedText(buffer);
				}
			}
		}
		if( withClauseDone )
			buffer.append("\n");

		buffer.append("SELECT");
		buffer.append(" ");

		idx=0;
		i=0;
		// Edges follow SELECT, each on a new indented line, with a comma ending every line but the
		// last, e.g. "SELECT \n  e0, \n  e1".
		for(; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild( idx );
			if( child.getType() == QueryNodeTypeEnum.MDX_EDGE ) {
				if( i++ > 0 ) {
					buffer.append(", ");
					buffer.append("\n");
					buffer.append("  ");
				} else {
					buffer.append("\n");
					buffer.append("  ");
				}
				child.writeFormattedText(buffer);
			}
		}

		// The FROM part comes from the from-cube child after all edges, so a query without one
		// reaches getMDXFrom's internal error here.
		getMDXFrom().writeFormattedText(buffer);

		idx=0;
		i=0;
		for(; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild( idx );
			// Dimension lines come after FROM, with one newline before the first and none between
			// them.
			if( child.getType() == QueryNodeTypeEnum.MDX_DIMENSIONLINE ) {
				if( i++ == 0 ) {
					buffer.append("\n");
				}
				child.writeFormattedText(buffer);
			}
		}

		idx=0;
		i=0;
		for(; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild( idx );
			if( i++ == 0 ) {
				buffer.append("\n");
			}
			child.writeFormattedText(buffer);
		}

		idx=0;
		i=0;
		for(; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild( idx );
			if( i++ == 0 ) {
				buffer.append("\n");
			}
			child.writeFormattedText(buffer);
		}

		// Cell properties are written last, after every child clause.
		MDXCellProperties cellProperties = (MDXCellProperties)getPropertyValue("cellProperties");
		cellProperties.writeFormattedText(buffer);
	}

	public void dumpFormattedXMLQuery( XQETrace trace)
	{
		// The XML form wraps everything in an md:MDQuerySpec element with namespace declarations;
		// children other than the from-cube are dumped in order, then the cell properties, and the
		// from-cube comes last.
		trace.beginElement("md:MDQuerySpec", -1);
		trace.attribute("xmlns:md", "http://developer.norbevia.com/schemas/mds/1/");
		trace.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		

		    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
			while (childIterator.hasNext()){
				IXQEQueryNode child = childIterator.next();
				if (child.getType() != QueryNodeTypeEnum.MDX_FROM_CUBE){
					child.dumpFormattedXMLQuery(trace);
				}
			}
		
		getCellProperties().dumpFormattedXMLQuery(trace);
		
		getMDXFrom().dumpFormattedXMLQuery(trace);
		
		trace.endElement();

	}

	public IDataSource getDataSource()
	{
		MDXFromCube mdxFrom = getMDXFrom();
		return mdxFrom.getDataSource();
	}

	public String getProviderType()
	{
		// Reads the providerType parameter from the connection spec of the from-cube's data
		// source.
		IDataSource dataSource = getDataSource();
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		return connSpec.getParameterStringValue("providerType");
	}

	public String getCatalogName()
	{
		MDXFromCube mdxFrom = getMDXFrom();
		return mdxFrom.getCatalogName();
	}

	public String getCubeName()
	{
		MDXFromCube mdxFrom = getMDXFrom();
		return mdxFrom.getCubeName();
	}

	public String getQueryString() {
		// With the query-spec flag set, the XML dump is captured by attaching a StringWriter to a
		// fresh trace; otherwise the MDX text is built.
		if (isMDQuerySpec())
		{
			StringWriter writer = new StringWriter();
			XQETrace trace = new XQETrace();
			trace.addStream( writer );
			dumpFormattedXMLQuery(trace);
			return writer.toString();

		}

		StringBuilder sb = new StringBuilder();
		writeFormattedText(sb);
		return sb.toString();
	}

	public boolean isMDQuerySpec()
	{
		return getBooleanPropertyValue(PROP_IS_MDQUERY_SPEC,Boolean.FALSE);
	}

	public void setMDQuerySpec(boolean isMDQuerySpec)
	{
		setPropertyValue(PROP_IS_MDQUERY_SPEC,isMDQuerySpec);
	}

	public boolean isBluenose()
	{
		return getBooleanPropertyValue(PROP_IS_BLUENOSE,Boolean.FALSE);
	}

	public void setBluenose(boolean isBluenose)
	{
		setPropertyValue(PROP_IS_BLUENOSE,isBluenose);
	}

	public boolean getIncludeCalculatedMembers()
	{
		return getBooleanPropertyValue(PROP_INCLUDE_CALCULATED_MEMBERS,Boolean.FALSE);
	}

	public void setIncludeCalculatedMembers(boolean includeCalculatedMembers)
	{
		setPropertyValue(PROP_INCLUDE_CALCULATED_MEMBERS, Boolean.valueOf(includeCalculatedMembers));
	}

	public String getNullExpressionBehavior()
	{
		return (String) getPropertyValue(PROP_NULL_EXPRESSION_BEHAVIOR);
	}

	public void setNullExpressionBehavior(String nullExpressionBehavior)
	{
		setPropertyValue(PROP_NULL_EXPRESSION_BEHAVIOR, nullExpressionBehavior);
	}

	public String getNullSuppressionQueryHint()
	{
		return (String) getPropertyValue(PROP_NULL_SUPPRESSION_QUERY_HINT);
	}

	public void setNullSuppressionQueryHint(String nullSuppressionQueryHint)
	{
		setPropertyValue(PROP_NULL_SUPPRESSION_QUERY_HINT, nullSuppressionQueryHint);
	}



	public boolean isPXJEnabled()
	{
		return getBooleanPropertyValue( PROP_IS_PXJ_ENABLED, Boolean.FALSE );
	}
	
	
	public void setPXJEnabled(boolean isPXJEnabled){
		 setPropertyValue(PROP_IS_PXJ_ENABLED, isPXJEnabled);
	}


	/**
	 * Counts MDX_EDGE children through getChildrenOfType rather than through getEdges.
	 */
	public int getExpectedEdgeCount() {
				return getChildrenOfType(QueryNodeTypeEnum.MDX_EDGE).length;
	}

		/**
		 * Creates a unique name for a calculated member using expose name as a base
		 * to generate a possibly recognizable base name for the calculated member.
		 * @param hierarchy
		 * @param exposeName
		 * @return a qualified unique name for the calculated member
		 */
		public String createCalculatedMemberUniqueName(IOlapHierarchy hierarchy, String exposeName) {
			// Each call consumes the next calculated-member id; e.g. hierarchy name H, expose name
			// "Sales" and id 0 give "H.[@MEMBER].[AURORASales_CM0]".
			String suffix = createMDXIdentifier(AURORA_PREFIX, exposeName, CALC_MEMBER + getNextCalculatedMemberId());
	    StringBuffer strBuf = new StringBuffer(hierarchy.getUniqueName());
			strBuf.append(AT_MEMBER);
	    strBuf.append(DOT_OPEN_SQUARE_BRACKET).append(suffix).append(CLOSE_SQUARE_BRACKET);
	    return strBuf.toString();
	}

		/**
		 * Creates an MDX object name that concatenates the prefix, exposeName and suffix.
		 *
		 * If the combined length reaches MDX_IDENTIFIER_MAXIMUM_LENGTH
		 * characters, exposeName is truncated. Square brackets
		 * in the result are replaced by underscores.
		 * @param prefix
		 * @param exposeName
		 * @param suffix
		 * @return a suitable MDX object name or identifier
		 */
		public String createMDXIdentifier(String prefix, String exposeName, String suffix) {
	    StringBuilder strBuf = new StringBuilder(prefix);
	    // Truncation example: prefix "AURORA" (6), suffix "_CM0" (4) and a 100-character expose
	    // name total 110, so iMaxNameLength is 88, the first 87 characters are kept, and the
	    // result has 97 characters; a total of 97 or less appends the name whole.
	    if ((prefix.length()+exposeName.length()+suffix.length()) < MDX_IDENTIFIER_MAXIMUM_LENGTH) {
	    	strBuf.append(exposeName);
	    } else {
	    	//can only use a part of exposeName
		    int iMaxNameLength = (MDX_IDENTIFIER_MAXIMUM_LENGTH - prefix.length() - suffix.length() ) ;
		    strBuf.append(exposeName.substring(0, iMaxNameLength-1));
	    }
	    // Bracket replacement then runs on the whole joined string, so brackets in the prefix or
	    // suffix also become underscores, e.g. "a[b]" becomes "a_b_".
	    strBuf.append(suffix);
	    // Make sure names are MDX identifiers
	    return strBuf.toString().replace('[','_').replace(']','_');
		}
}
