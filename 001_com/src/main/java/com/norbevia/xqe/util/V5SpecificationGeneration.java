/*
 * Turns a V5 query tree into XML text. The text goes through an XMLWriter into an in-memory
 * StringWriter, and dumpToString returns it. The entry point is visit(V5QuerySet). visitGeneral
 * opens an element named from the type-name map, writes the node's properties, and hands the
 * children to visitChildren. visitChildren dispatches on each child's node type to the matching
 * visit overload, which recurses the same way. When a parent has several children of one type,
 * they are wrapped in a plural container element. Instance counters shared across the recursion
 * decide when that container opens (counter at 0) and when it closes (counter equals the parent's
 * count of that type).
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.IXQEProperty;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5GroupFooter;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One instance holds one writer, one buffer and one set of sibling counters, so every visit call
 * on it appends to the same output.
 */
public class V5SpecificationGeneration {
	/**
	 * Element names for the plural containers that wrap same-type siblings, plus the names used
	 * for expression elements and for the value attribute of hint elements.
	 */
	public static final String QUERIES="queries"; 
	public static final String EXPRESSION="expression"; 
	public static final String FILTEREXPRESSION="filterExpression"; 
	public static final String DETAILFILTERS="detailFilters"; 
	public static final String SUMMARYFILTERS="summaryFilters"; 
	public static final String SUMMARYFILTERLEVELS="summaryFilterLevels"; 
	public static final String QUERYRESULTDEFINITIONS="queryResultDefinitions"; 
	public static final String EDGEGROUPS="edgeGroups"; 
	public static final String EDGES="edges"; 
	public static final String VALUESETS="valueSets"; 
	public static final String GROUPSORT="groupSort"; 
	public static final String QUERYREFS="queryRefs"; 
	public static final String JOINOPERANDS="joinOperands"; 
	public static final String JOINFILTER="joinFilter"; 
	public static final String VALUE = "value";

	/**
	 * Each counter tracks how many siblings of one type have been written so far. The query and
	 * query result definition counters are never reset; the others are reset for each parent.
	 */
	private int m_queryCounter = 0;
	private int m_detailFilterCounter = 0;
	private int m_summaryFilterCounter = 0;
	private int m_qrdCounter = 0;
	private int m_edgeCounter = 0;
	private int m_edgeGroupCounter = 0;
	private int m_valueSetCounter = 0;
	private int m_sortItemCounter = 0;
	private int m_joinOperandCounter = 0;
	private int m_queryRefCounter = 0;
	
	
	
	
	/**
	 * Bound to m_sw by the constructor, so everything the visit methods write ends up in that
	 * buffer.
	 */
	protected XMLWriter writer;

	/**
	 * Accumulates all XML written through writer; nothing in this class clears it.
	 */
	StringWriter m_sw  = new StringWriter();
	
	
	/**
	 * visitChildren, visit(V5Query), visit(V5QueryResultDefinition) and visit(V5JoinOperation)
	 * read these counters before a child and increment them after it. A value of 0 therefore means
	 * the container for that type has not been opened yet for the current run.
	 */
	public int getQueryCounter() {
		return m_queryCounter;
	}
	public void incrementQueryCounter() {
		m_queryCounter++;
	}
	
	public int getDetailFilterCounter() {
		return m_detailFilterCounter;
	}
	public void incrementDetailFilterCounter() {
		m_detailFilterCounter++;		
	}
	
	
	public int getSummaryFilterCounter() {
		return m_summaryFilterCounter;
	}
	public void incrementSummaryFilterCounter() {
		m_summaryFilterCounter++;
	}
	
	public int getQRDCounter() {
		return m_qrdCounter;
	}
	public void incrementQRDCounter() {
		m_qrdCounter++;
	}

	public int getEdgeCounter() {
		return m_edgeCounter;
	}
	public void incrementEdgeCounter() {
		m_edgeCounter++;
	}

	public int getEdgeGroupCounter() {
		return m_edgeGroupCounter;
	}
	public void incrementEdgeGroupCounter() {
		m_edgeGroupCounter++;
	}
	
	public int getValueSetCounter() {
		return m_valueSetCounter;
	}
	public void incrementValueSetCounter() {
		m_valueSetCounter++;
	}
	
	public int getSortItemCounter() {
		return m_sortItemCounter;
	}
	public void incrementSortItemCounter() {
		m_sortItemCounter++;
	}
	
	public int getJoinOperandCounter() {
		return m_joinOperandCounter;
	}
	public void incrementJoinOperandCounter() {
		m_joinOperandCounter++;
	}
	public int getQueryRefCounter() {
		return m_queryRefCounter;
	}
	public void incrementQueryRefCounter() {
		m_queryRefCounter++;
	}
	
	/**
	 * Registering m_sw as the writer's stream is what lets dumpToString return the generated XML.
	 */
	public V5SpecificationGeneration() {
		writer = new XMLWriter();    	
		writer.addStream(m_sw);
	}
	
	/**
	 * Returns everything written since construction, including output from earlier visit calls on
	 * this instance.
	 */
	public String dumpToString() {
		return m_sw.toString();
	}	
	/**
	 * Maps getNodeTypeName() values to XML element names. visitGeneral, visit(V5DataItem),
	 * visit(V5JoinOperation) and visit(V5JoinOperand) look up element names here.
	 */
	private static final HashMap<String, String> V5TYPENAME_TO_V5NAME_MAP = new HashMap<String, String>();
	static{
		V5TYPENAME_TO_V5NAME_MAP.put("V5QuerySet", "querySet");
		V5TYPENAME_TO_V5NAME_MAP.put("V5Query", "query");		
		V5TYPENAME_TO_V5NAME_MAP.put("V5Selection", "selection");
		V5TYPENAME_TO_V5NAME_MAP.put("V5Source", "source");
		V5TYPENAME_TO_V5NAME_MAP.put("V5DataItem", "dataItem");
		V5TYPENAME_TO_V5NAME_MAP.put("V5SummaryFilterLevel", "summaryFilterLevel");
		V5TYPENAME_TO_V5NAME_MAP.put("V5QueryResultDefinition", "queryResultDefinition");
		
		V5TYPENAME_TO_V5NAME_MAP.put("V5Edge", "edge");
		V5TYPENAME_TO_V5NAME_MAP.put("V5EdgeGroup", "edgeGroup");
		V5TYPENAME_TO_V5NAME_MAP.put("V5ValueSet", "valueSet");
		V5TYPENAME_TO_V5NAME_MAP.put("V5GroupBody", "groupBody");
		V5TYPENAME_TO_V5NAME_MAP.put("V5GroupFooter", "groupFooter");		
		V5TYPENAME_TO_V5NAME_MAP.put("V5GroupHeader", "groupHeader");
		V5TYPENAME_TO_V5NAME_MAP.put("V5DataItemRef", "dataItemRef");
		V5TYPENAME_TO_V5NAME_MAP.put("V5SortItem", "sortItem");
		
		V5TYPENAME_TO_V5NAME_MAP.put("V5JoinOperation", "joinOperation");
		V5TYPENAME_TO_V5NAME_MAP.put("V5JoinOperand", "joinOperand");
		V5TYPENAME_TO_V5NAME_MAP.put("V5QueryOperation", "queryOperation");
		V5TYPENAME_TO_V5NAME_MAP.put("V5QueryRef", "queryRef");
		V5TYPENAME_TO_V5NAME_MAP.put("V5ProjectionList", "projectionList");
		V5TYPENAME_TO_V5NAME_MAP.put("V5QueryItem", "queryItem");
	}

	/**
	 * Must be called right after the node's element is opened. Whitelisted properties are written
	 * first as attributes of that start tag, and only then come the child elements modelPath,
	 * queryRef, queryHints and requestHints.
	 */
	public void dumpProperties( V5QueryNode node ) {
		Iterator<String> keys = node.getProperties().keySet().iterator();
		List<String> props = new ArrayList<String>();
		
		// Whitelist of property keys written as attributes; any other key is skipped. Attribute
		// order follows the properties map's key iteration, not this list.
		props.add("aggregateExpression");
		props.add("aggregate");
		props.add("rollupAggregate");
		props.add("autoSummary");  
		props.add("expressionLocale");
		props.add("name");
		props.add("refDataItem");
		props.add("refQuery");
		props.add("rollupExpression");
		props.add("sort");
		props.add("sortOrder");
		props.add("postAutoAggregation");
		props.add("identifier");
			
		props.add("topNRows");
		
		props.add("cardinality");
		props.add("queryRef");
		props.add("duplicates");
		
		
		props.add("setOperation");	
		props.add("metadataContextName");
		props.add("v5Version");

		while ( keys.hasNext() ) {
			String key = keys.next();	
			// the queryRef property is only written for join operands (type 101021)
			if( key.equals("queryRef")){ 
				if (node.getType() == V5NodeTypeEnum.JOIN_OPERAND)
					;
				else 
					continue;			
			}
			// A String[] value is written through Arrays.asList().toString(), so {"a","b"} becomes
			// "[a, b]". Null values and IXQEProperty values are skipped; any other value is
			// written with toString().
			if ( props.contains(key) ) {
				Object o = node.getPropertyValue(key);					
				if( o != null && o instanceof String[]){
					List<String> result = Arrays.asList((String []) o);
					writer.attribute(key, result.toString());					
				}
				else if(o != null && !(o instanceof IXQEProperty) ) {
					writer.attribute(key, o.toString() );
				}				
			}
		}		
		
		
		// modelPath becomes a text child element, and only when its value is a String.
		Object modelPath = node.getPropertyValue("modelPath");
		if ( modelPath != null && modelPath instanceof String) {
			String value = (String)modelPath;
			writer.beginElement("modelPath", -1 );
			writer.data( value );
			writer.endElement();
		}
		


		// For sources, the query reference is written as a queryRef child element carrying a
		// refQuery attribute, not as an attribute of the source itself.
		if (node instanceof V5Source) {			
			String value = ((V5Source)node).getQueryRef();
			if (value!= null) {				
				writer.beginElement("queryRef", -1 );
				writer.attribute("refQuery", value.toString() );
				writer.endElement();
			}
		}
		
		
		
		// A queryHints element is opened for every V5Query, so it is written even when it ends up
		// with no children.
		if (node instanceof V5Query){
			writer.beginElement("queryHints", -1);
			Governors governors;
			Object o = node.getPropertyValue("governors");
			if ( o != null && o instanceof Governors){				
				governors =(Governors)o;
				// A fresh Governors instance supplies the baseline for each hint's property name.
				// A hint whose value is null, or equal to that baseline, produces no element; any
				// other value becomes a value attribute via toString().
				Governors defaultGovernors = new Governors();
				// only hints that differ from the defaults are written
				for ( V5Query.QueryHint queryHint:V5Query.QueryHint.values() ) {
					String qHint = queryHint.getPropertyName();	
					Object objectValue = governors.getValue( qHint );
					if (objectValue != null && !objectValue.equals(defaultGovernors.getValue(qHint))){
						writer.beginElement(qHint, -1);	
						writer.attribute(VALUE, objectValue.toString());
						writer.endElement();
					}
				}
				
			}	
			
			
			// Only a true value produces an element; false or absent produces nothing.
			Boolean relSubObj = node.getBooleanPropertyValue("relationalSubquery");
			if ( relSubObj != null && Boolean.TRUE == relSubObj) {
				writer.beginElement("relationalSubquery", -1 );
				writer.attribute(VALUE, relSubObj.toString() );
				writer.endElement();
			}
			Object allJoinsObj = node.getPropertyValue("allJoins");

			// Each list entry becomes a join element whose text is the entry's toString(). An
			// empty list still yields an empty allJoins element.
			if (allJoinsObj != null && allJoinsObj instanceof List) {
				writer.beginElement("allJoins", -1);
				for (Object item : (List)allJoinsObj) {
					writer.beginElement("join", -1);
					writer.data(item.toString());
					writer.endElement();
				}
				writer.endElement();
	
			}

			writer.endElement();
				
		}

		
		// Request hints are read from the governors of the query set's first QUERY child, not from
		// the set. Unlike queryHints, requestHints is written only when that child exists and
		// carries a Governors value.
		if (node instanceof V5QuerySet) {
			IXQEQueryNode requestNode = node.getFirstChildByType(V5NodeTypeEnum.QUERY);
			Governors governors;
			if(requestNode !=null )	{
				Object o = requestNode.getPropertyValue("governors");
				if ( o != null && o instanceof Governors){				
					governors =(Governors)o;
					Governors defaultGovernors = new Governors();
					
					writer.beginElement("requestHints", -1);
					
					for ( V5QuerySet.RequestHint requestHint:V5QuerySet.RequestHint.values() ) {						
						String rHint = requestHint.getPropertyName();						
						Object objectValue = governors.getValue( rHint );
						if (objectValue != null && !objectValue.equals(defaultGovernors.getValue(rHint))){
							writer.beginElement(rHint, -1);	
							writer.attribute(VALUE, objectValue.toString());
							writer.endElement();
						}
					}
					writer.endElement();
				}	
			
				
			}		
		}
		
	}
	
	
	/**
	 * Walks the children in order and dispatches on node type. Container counts come from subtree.
	 * Siblings of one type need not be adjacent: any other children visited between the first and
	 * last of them are written inside the still-open container.
	 */
	private void visitChildren( IXQEQueryNode subtree )
	{
		Iterator< IXQEQueryNode > iterator = Arrays.asList(subtree.getChildren()).iterator();
		while ( iterator.hasNext() ){
			IXQEQueryNode i = iterator.next();
			switch( i.getType() )
			{
				case V5NodeTypeEnum.QUERYREF :			
				{
					
					// The counter is reset when the container closes, so each parent gets its own
					// queryRefs element.
					int numiterators = subtree.getNumberChildrenOfType( V5NodeTypeEnum.QUERYREF );						
					// Example: three queryRef children. The first opens queryRefs while the
					// counter is 0, the counter then reaches 1, 2 and 3, and at 3 the container
					// closes.
					if(getQueryRefCounter() == 0){
						writer.beginElement( QUERYREFS, -1 );						
					}
					visitGeneral((V5QueryNode)i);					
					incrementQueryRefCounter();					
					if(getQueryRefCounter() ==  numiterators) {
						m_queryRefCounter=0;
						writer.endElement();					
					}

					break;
				}
				// A nested query set gets its own Execute wrapper through visit(V5QuerySet).
				case V5NodeTypeEnum.QUERYSET :
					visit( (V5QuerySet)i );
					break;
				case V5NodeTypeEnum.QUERY :
					visit( (V5Query)i );
					break;
				case V5NodeTypeEnum.SELECTION :
					visit( (V5Selection)i );
					break;
					
				case V5NodeTypeEnum.SOURCE:
					visit( (V5Source)i );
					break;
					
				case V5NodeTypeEnum.DATAITEM :
					visit( (V5DataItem)i );
					break;
				case V5NodeTypeEnum.QUERYRESULTDEFINITION :
					visit( (V5QueryResultDefinition)i );
					break;
				case V5NodeTypeEnum.GROUPBODY:
					visit( (V5GroupBody)i );
					break;
				case V5NodeTypeEnum.GROUPHEADER:
					visit( (V5GroupHeader)i );
					break;
				case V5NodeTypeEnum.GROUPFOOTER:
					visit( (V5GroupFooter)i );
					break;
				case V5NodeTypeEnum.DATAITEMREF:
					visit( (V5DataItemRef)i );
					break;
				// Sort items follow the same open-at-zero, close-at-count pattern inside a
				// groupSort element. The counter is zeroed on close so the next parent starts a
				// new groupSort.
				case V5NodeTypeEnum.SORTITEM:
					int numSort = subtree.getNumberChildrenOfType( V5NodeTypeEnum.SORTITEM );					
					if(getSortItemCounter() ==0){
						writer.beginElement( GROUPSORT, -1 );
					}
					
					visit( (V5SortItem)i );
					
					incrementSortItemCounter();
					
					if (getSortItemCounter() == numSort) {
						m_sortItemCounter=0;
						writer.endElement();
					}
					
					
					break;
				// A dataset writes no element of its own; its children are written into the
				// current parent. Their container counts are taken from the dataset node.
				case RSAPINodeTypeEnum.DATASET:
					visitChildren(i);
					break;
					
					
				// This counter is not zeroed when the container closes; visit(V5Query) zeroes it
				// before each query instead.
				case V5NodeTypeEnum.DETAILFILTER:
				{
					// detail filters
					int numFilters = subtree.getNumberChildrenOfType( V5NodeTypeEnum.DETAILFILTER );					
					if(getDetailFilterCounter() ==0){
						writer.beginElement( DETAILFILTERS, -1 );
					}
					
					// visitFilter writes the detailFilter element, its filter expressions and any
					// summary filter levels.
					visitFilter((V5QueryNode) i, "detailFilter");
					
					incrementDetailFilterCounter();
					
					
					if (getDetailFilterCounter() == numFilters) {
						writer.endElement();
					}
					
					
					
					break;
				}
				// Like detail filters, this counter is only zeroed at the start of each query.
				case V5NodeTypeEnum.SUMMARYFILTER:
				{
					// summary filters
					int numFilters = subtree.getNumberChildrenOfType( V5NodeTypeEnum.SUMMARYFILTER );					
					if(getSummaryFilterCounter()==0){
						writer.beginElement( SUMMARYFILTERS, -1 );
					}
					visitFilter( (V5QueryNode)i, "summaryFilter");
					incrementSummaryFilterCounter();
					
					if (getSummaryFilterCounter()==numFilters) {
						writer.endElement();
					}
					
					break;
				}
				case V5NodeTypeEnum.JOINOPERATION:
					visit( (V5JoinOperation)i );
					break;	
				// These three types get the generic treatment, with element names from the map
				// entries for V5QueryOperation, V5ProjectionList and V5QueryItem.
				case V5NodeTypeEnum.QUERYOPERATION:
				case V5NodeTypeEnum.PROJECTION_LIST:
				case V5NodeTypeEnum.QUERYITEM:
					visitGeneral( (V5QueryNode)i);
					break;
				case V5NodeTypeEnum.EDGE:
					

					// Example: two edges. The first opens edges and the counter goes to 1, the
					// second takes it to 2, which closes edges and zeroes the counter.
					int numEdge=subtree.getNumberChildrenOfType( V5NodeTypeEnum.EDGE );
					if(getEdgeCounter()==0){
						writer.beginElement( EDGES, -1 );
					}
					
					visit( (V5Edge)i );
					incrementEdgeCounter();
					
					if (getEdgeCounter() == numEdge) {
							m_edgeCounter=0;
							writer.endElement();
					}
					

					
					break;
				case V5NodeTypeEnum.EDGEGROUP:

					// visit(V5EdgeGroup) saves and restores this counter around its own children,
					// so this parent's count is not disturbed by nested groups.
					int numEdgeGroup=subtree.getNumberChildrenOfType( V5NodeTypeEnum.EDGEGROUP );
					if(getEdgeGroupCounter()==0){
						writer.beginElement( EDGEGROUPS, -1 );
					}
					
					visit( (V5EdgeGroup)i );
					
					incrementEdgeGroupCounter();
					
					
					if(getEdgeGroupCounter()==numEdgeGroup){
						m_edgeGroupCounter=0;
						writer.endElement();
					}
					
					
					break;
				case V5NodeTypeEnum.VALUESET:
					// Value sets are wrapped in a valueSets element, counted the same way as
					// edges.
					int numValueSet=subtree.getNumberChildrenOfType( V5NodeTypeEnum.VALUESET );
					if (getValueSetCounter()==0){
						writer.beginElement( VALUESETS, -1 );
					}
					
					visit((V5ValueSet)i);
					
					incrementValueSetCounter();
					
					if(getValueSetCounter() == numValueSet){
						m_valueSetCounter=0;
						writer.endElement();
					}
					
					break;
					
				default :
					// An unhandled V5 node is written as an XML comment followed by its internal
					// dump via writeXML. An unhandled node of any other kind (other than a
					// dataset) produces nothing.
					if ( i instanceof V5QueryNode ){
						writer.xml( "<!-- V5SpecGen following node not supported, dumping internal form-->" );
						writer.writeXML( i.dumpToString( false ) );
					}
			}
		}

	}


	/**
	 * Entry point. Output has the shape Execute > querySet (with requestHints and properties) >
	 * queries > query, and so on down the tree.
	 */
	public void visit( V5QuerySet querySet ) {		
		writer.beginElement( "Execute", -1 );
		visitGeneral(querySet);
		writer.endElement();

	}
	
	
	public void visit( V5Query query ) {
		// Zeroing the filter counters here scopes each query's detailFilters and summaryFilters
		// containers to that query.
		m_detailFilterCounter=0;
		m_summaryFilterCounter=0;		
		
		// The sibling count comes from the parent, so a query without a parent fails here with a
		// NullPointerException.
		IXQEQueryNode parentNode = query.getParent();
		int numQueries = parentNode.getNumberChildrenOfType( V5NodeTypeEnum.QUERY );
		// Example: two queries under one set. The first opens queries and the counter becomes 1;
		// the second takes it to 2, which equals the count and closes queries.
		if (getQueryCounter() == 0 ){
			writer.beginElement( QUERIES, -1 );
		}
		
		visitGeneral(query);
		
		incrementQueryCounter();
		
		if (getQueryCounter() == numQueries) {
			writer.endElement();
		}			
		
	}
	


	
	/**
	 * Each of these overloads writes the node through visitGeneral, with the element name taken
	 * from the type-name map.
	 */
	public void visit( V5Selection selection ) {	
		visitGeneral(selection);	
	}
	
	public void visit( V5Source source ) {
		
		visitGeneral(source);
	}
	
	
	public void visit(V5GroupBody groupBody) {
		visitGeneral(groupBody);
		
	}
	public void visit(V5GroupHeader groupHeader) {
		
		visitGeneral(groupHeader);
		
	}
	public void visit(V5GroupFooter groupFooter) {
		
		visitGeneral(groupFooter);
		
	}
	
	public void visit(V5DataItemRef dataItemRef) {
		
		visitGeneral(dataItemRef);
		
	}
	
	public void visit(V5SortItem sortItem) {
		
		visitGeneral(sortItem);
		
	}
	

	/**
	 * Children of a data item are not dispatched by type. Each one is written as an expression
	 * element holding its formatted text.
	 */
	public void visit( V5DataItem dataItem ) {	

		writer.beginElement(V5TYPENAME_TO_V5NAME_MAP.get(dataItem.getNodeTypeName() ), -1 );
		dumpProperties(dataItem);		
		for( IXQEQueryNode child:dataItem.getChildren()  ) {
			visitExpression(child, EXPRESSION);
		}

		writer.endElement();
		
	}

	public void visit( V5QueryResultDefinition qrd  ) {
		

		// The QRD count comes from the parent, as in visit(V5Query); the counter's open/close
		// logic matches the queries container.
		IXQEQueryNode parentNode = qrd.getParent();
		int numQRD = parentNode.getNumberChildrenOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
		
		if (getQRDCounter() == 0 ){
			writer.beginElement( QUERYRESULTDEFINITIONS, -1 );
		}
		
		visitGeneral(qrd);
		
		incrementQRDCounter();
		if (getQRDCounter() == numQRD) {
			writer.endElement();
		}			
	}
	

	public void visit( V5Edge edge ) {
		visitGeneral(edge);
	}

	public void visit( V5EdgeGroup edgeGroup ) {
		// Nested edge groups are counted apart from this group's siblings.
		int edgeGroupCounter = m_edgeGroupCounter;
		m_edgeGroupCounter = 0;
		visitGeneral(edgeGroup);
		m_edgeGroupCounter = edgeGroupCounter;
	}
	
	public void visit( V5ValueSet valueSet ) {
		visitGeneral(valueSet);
	}
	

	
	
	//DetailFilter and SummaryFilter
	public void visitFilter( V5QueryNode filterNode, String v5Name  ) {

		// Writes the filter element named by v5Name, its properties, its filter expressions, then
		// any summary filter levels wrapped in summaryFilterLevels.
		writer.beginElement(v5Name, -1);
		dumpProperties(filterNode);			
		
		for( IXQEQueryNode child:filterNode.getChildren()  ) {
			// The loop stops at the first summary filter level, so any expression child placed
			// after a level is not written here.
			if (child instanceof V5SummaryFilterLevel )
				break;
	
			visitExpression(child, FILTEREXPRESSION);
		}

		// Levels use a local counter rather than instance state; the wrapper is written only when
		// there is at least one level.
		int numFilterLevel = filterNode.getNumberChildrenOfType( V5NodeTypeEnum.SUMMARYFILTERLEVEL );
		
		if (numFilterLevel > 0) { 
			int filterLevelCount=0;
			for (IXQEQueryNode filterLevel: filterNode.getChildrenOfType(V5NodeTypeEnum.SUMMARYFILTERLEVEL)){
				
				if (filterLevelCount == 0) {
					writer.beginElement(SUMMARYFILTERLEVELS, -1);
				}				
				visitGeneral((V5QueryNode) filterLevel);

				
				if (++filterLevelCount==numFilterLevel){
					writer.endElement();
				}
				
			}			
		} 		
		
		writer.endElement();
		
	}
	
	

	/**
	 * The element is named by the caller. Properties are written only for V5Expression nodes. The
	 * body is the text produced by writeFormattedText.
	 */
	public void visitExpression( IXQEQueryNode expr, String name ){

		writer.beginElement(name, -1);
		
		if ( expr instanceof V5Expression ){
			dumpProperties((V5QueryNode)expr);
		}
				
		StringBuilder s = new StringBuilder();
		expr.writeFormattedText(s);
		writer.data( s.toString() );
		
		writer.endElement();
	}
	
	public void visitGeneral(V5QueryNode queryNode) {		
		
		// This fixed order (open, properties, children, close) keeps properties as attributes of
		// the node's own start tag and its children nested inside it.
		writer.beginElement(V5TYPENAME_TO_V5NAME_MAP.get(queryNode.getNodeTypeName() ), -1 );		
		dumpProperties(queryNode);
		visitChildren(queryNode);
		writer.endElement();		
	}
	
	

	/**
	 * visitGeneral opens and closes the operation's element.
	 */
	public void visit( V5QueryOperation operation ){

		visitGeneral(operation);
	}
	

	/**
	 * Children are handled here rather than by visitChildren. Filter expressions are wrapped as
	 * joinFilter > filterExpression, join operands go inside a joinOperands container, and any
	 * other child is written as a comment plus its internal dump.
	 */
	public void visit ( V5JoinOperation operation ) {
		writer.beginElement(V5TYPENAME_TO_V5NAME_MAP.get(operation.getNodeTypeName()), -1 );
		dumpProperties(operation);
		
		for( IXQEQueryNode aChild : operation.getChildren() ){
			if ( aChild.getType() == V5NodeTypeEnum.FILTEREXPRESSION ){
				writer.beginElement(JOINFILTER, -1);
				visitExpression( aChild, FILTEREXPRESSION  );				
				writer.endElement();				
			}
			else if ( aChild.getType() == V5NodeTypeEnum.JOIN_OPERAND ){
				
				// Example: two operands. The first opens joinOperands and the counter becomes 1;
				// at 2 the container closes and the counter is zeroed for the next join.
				int numJoinOperand = operation.getNumberChildrenOfType( V5NodeTypeEnum.JOIN_OPERAND );

				if(getJoinOperandCounter() == 0){
					writer.beginElement( JOINOPERANDS, -1 );
				}
				
				visit((V5JoinOperand)aChild);
				
				incrementJoinOperandCounter();
				
				if (getJoinOperandCounter() == numJoinOperand) {
					writer.endElement();
					m_joinOperandCounter=0;
				}			
				
			}
			
			else {
				writer.xml( "<!-- V5SpecGen following node not supported as children of V5JoinOperation, dumping internal form-->" );
				writer.writeXML( aChild.dumpToString( false ) );
			}
		}
		
		writer.endElement();	
		
	}

	/**
	 * Unlike data items, an operand's children go through visitChildren, so nested nodes are
	 * dispatched by type.
	 */
	public void visit( V5JoinOperand operand ) {

		writer.beginElement(V5TYPENAME_TO_V5NAME_MAP.get(operand.getNodeTypeName()), -1 );
		dumpProperties(operand);
		visitChildren(operand);		
		writer.endElement();
	}

}
