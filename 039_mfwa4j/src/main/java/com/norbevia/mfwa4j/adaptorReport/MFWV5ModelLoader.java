/*
 * Builds model nodes in the cluster from an XML query specification supplied as a string, read
 * with a StAX pull parser in a single forward pass. load finds the querySet element, names the
 * project and creates one root namespace, then turns each query into a query subject. SQL sources,
 * query operations and joins add further query subjects, data sources and relationships under the
 * root namespace or project. Expression texts and query references are only queued during parsing
 * and written afterwards, once every node has its ID. parseComplete then optionally validates data
 * types through a bridge, converts the queued values and derives usage and aggregate properties
 * for query items.
 */
package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.ccl4j.util.CCLXMLUtils;
import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogReportClusterBeforeValidation;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.mfwa4j.v5Bridge.MFWV5Bridge;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An instance holds the state of one parse; the lists of objects to validate, data sources and
 * based-on info are not cleared by any method here.
 */
class MFWV5ModelLoader
{
	private MFWRequestContextUser		m_context;
	/**
	 * Created in populateRootElements, so it stays null until load has reached the querySet
	 * element; destroy dereferences it and must only run after that.
	 */
	private MFWCrnIDGenerator			m_pIDGenerator;
	/**
	 * Single cursor shared by every process method; each one expects it on its own start element
	 * and returns with it on or before its matching end element.
	 */
	private XMLStreamReader             m_parser;
	private MFWMetadataSource 			m_metadataSrc;
	private MFWCluster               	m_cluster;
	/**
	 * Taken from the "ReportName" connection item, falling back to "Report"; also used as the
	 * prefix of new data source names and passed to the expression parser.
	 */
	private String 						m_rootNamespaceName; 
	private MFWModelRes 				m_modelRes;
	private MFWNodeObject 				m_projectNode;
	private MFWNodeObject 				m_rootNamespaceNode; 
	private String 						m_expressionLocale;
	/**
	 * Only set when a modelPath element is present; otherwise null is what reaches the validation
	 * request.
	 */
	private String                      m_pkgPath; 
	/**
	 * Gives each relationship a distinct suggested name, e.g. the first two become "New
	 * Relationship 0" and "New Relationship 1".
	 */
	private int     					m_relationshipCount = 0;
	/**
	 * Maps the query subject that owns a joinOperation to its relationship; a second join in the
	 * same query replaces the first entry.
	 */
	private Hashtable <MFWNodeObject, MFWNodeObject > 
										m_queryToRelationships = new Hashtable<MFWNodeObject, MFWNodeObject>();
	/**
	 * Query subjects in creation order; both data type validation and calculateModeledProperties
	 * walk this list.
	 */
	private ArrayList<MFWNodeObject>	m_objectsToValidate = new ArrayList<MFWNodeObject>();		
	/**
	 * Data source nodes created so far, searched linearly by their cmDataSource value so that each
	 * distinct dataSource attribute yields one node.
	 */
	private ArrayList<MFWNodeObject>	m_dataSources = new ArrayList<MFWNodeObject>();
	/**
	 * Filled by convertExpressions with one entry per query item expression; setModeledProperties
	 * finds its entry by node identity.
	 */
	private ArrayList<BasedOnInfo>		m_vBasedOnItems = new ArrayList<BasedOnInfo>();	
	/**
	 * A property write deferred until after parsing: the node to receive it, the property RID and
	 * the raw text read from the spec.
	 */
	private static class PropValueToFix
	{
		MFWNodeObject mPropParent;
		short		   mPropRID;
		String         mPropValue;
		
		PropValueToFix( MFWNodeObject parent, short propRID, String propValue )
		{
			mPropParent = parent;
			mPropRID =propRID;
			mPropValue = propValue;
		}
	}
	/**
	 * Query names from refQuery attributes; convertExpressions rewrites each one as a reference
	 * qualified by the root namespace ID.
	 */
	private ArrayList<PropValueToFix>		m_refObjsToFix = new ArrayList<PropValueToFix>();
	/**
	 * Raw expression texts; they are converted only after all queries exist, so an expression may
	 * refer to a query defined later in the spec.
	 */
	private ArrayList<PropValueToFix>		m_expressionsToFix = new ArrayList<PropValueToFix>();
		

	/**
	 * Only stores its collaborators; the parser and ID generator are created later by load.
	 */
	MFWV5ModelLoader(MFWCluster cluster,  MFWMetadataSource aMetadataSrc, MFWRequestContextUser aContext)
	{
		m_cluster = cluster;
		m_context = aContext;
		m_metadataSrc = aMetadataSrc;
		m_modelRes = MFWModelRes.getInstance();
		m_projectNode = null;
	}

	void destroy() 
	{
		m_context = null;
		m_pIDGenerator.destroy();
		m_pIDGenerator = null;
		m_refObjsToFix.clear();
		m_expressionsToFix.clear();
	}
	
	/**
	 * Runs the whole conversion: startRoot performs the parsing pass and parseComplete the
	 * post-processing, and both checked exception types are rethrown as RuntimeException with the
	 * original as cause.
	 */
	void load(String v5Spec)
	{		
		try
		 {
			 // UTF-8 is always available in Java, yet getBytes with a charset name still declares
			 // UnsupportedEncodingException, which is why the second catch exists.
			 ByteArrayInputStream  inStream = new ByteArrayInputStream( v5Spec.getBytes("UTF-8"));
			 XMLInputFactory factory = XMLInputFactory.newInstance();
			 // With external entities disabled, entity references to outside resources in the spec
			 // are not resolved by the reader.
			 factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			 m_parser = factory.createXMLStreamReader(inStream);			 			 
			 startRoot();
			 parseComplete();
		 }
		 catch (XMLStreamException st) 
		 {
			 throw new RuntimeException(st.getMessage(), st);   
		 }
		 catch (UnsupportedEncodingException ue) 
		 {
			 throw new RuntimeException(ue.getMessage(), ue);   
		 }		
	}
	
	/**
	 * Advances from the current event and returns true on the next start element named localName,
	 * or false on the end tag named parentContext or at the end of the document. Depth is not
	 * tracked, so a same-named element nested further down also matches. Because it calls next()
	 * first, the element the cursor already sits on is never matched. Example:
	 * moveToTag("query","queries") inside queries stops on each query in turn, then returns false
	 * on the queries end tag.
	 */
	private boolean moveToTag( String localName, String parentContext) throws XMLStreamException
	{		
		  for (int next = m_parser.next(); next != XMLStreamConstants.END_DOCUMENT; next = m_parser.next()) 
		  {
		      if (  next == XMLStreamConstants.START_ELEMENT && localName.equals(m_parser.getLocalName())) 
		      {
		    	  return true;
		      }
		      else if ( next == XMLStreamConstants.END_ELEMENT && parentContext != null
		    		          && parentContext.equals(m_parser.getLocalName()))
		      {
		    	   return false;
		      }
		  }
		  return false;
	}
	
	/**
	 * Only inspects the current event without advancing; END_DOCUMENT also counts so that the
	 * callers' loops terminate at the end of input.
	 */
	private boolean endEncountered(String endTag)
	{
		if ( m_parser.getEventType() == XMLStreamConstants.END_DOCUMENT)
			return true;
		else  if (  m_parser.getEventType() == XMLStreamConstants.END_ELEMENT
                 && ( endTag.equals(m_parser.getLocalName())  ))
			return true;
		else
			return false;
	}
	
	/**
	 * The querySet element may sit anywhere, since the search has no parent context; its
	 * expressionLocale attribute may be null and is passed on as read.
	 */
	private void startRoot() throws XMLStreamException
	{
		MFWException.ASSERT( moveToTag("querySet", null), "Failed to find querySet" );
		  String exprLocale = m_parser.getAttributeValue(null, "expressionLocale");
		  // Must run before any child is processed: it creates the root namespace node and the ID
		  // generator that the other methods use.
		  populateRootElements(exprLocale);	
		  
		  // The test comes before next(), so after processQueries stops on the queries end tag the
		  // loop simply advances past it.
		  while ( endEncountered("querySet") == false )
		  {
			  int next = m_parser.next();
			  if ( next == XMLStreamConstants.START_ELEMENT ) 
			  {	
				 String elm = m_parser.getLocalName();
				 if ( "queries".equals(elm) )
				 {
					// all queries go into the one root namespace
					 processQueries( m_rootNamespaceNode );
				 }
				 else if ( "modelPath".equals(elm) )
				 {
					 processModelPath(); 
				 }
			  }
		  }
	}
	
	/**
	 * getElementText leaves the cursor on the modelPath end tag. The path links the root namespace
	 * to a "modelFM" source through the link manager and is also kept in m_pkgPath for validation.
	 */
	private void processModelPath() throws XMLStreamException
	{
		
		MFWMetadataSource aLinkedSrc = MFWMetadataSource.create("modelFM");
		m_pkgPath = m_parser.getElementText();
		aLinkedSrc.addConnectionItem("cmSearchPath",m_pkgPath);
		short idLinkSrc = m_cluster.getLinkManager().findOrAddLink(aLinkedSrc, m_rootNamespaceNode);
		// The short returned by findOrAddLink identifies the linked source in the link node.
		m_rootNamespaceNode.addLinkNode( m_modelRes.RID_namespace, idLinkSrc, "/project/namespace[0]");
		
		// also add a custom property holding the package path

		MFWNodeObject pCustomProp =  m_rootNamespaceNode.addObjectNode(m_modelRes.RID_property);
		pCustomProp.addProperty( m_modelRes.RID_name, "package");
		pCustomProp.addProperty( m_modelRes.RID__Value, m_pkgPath); 
	}
	
 	/**
 	 * Each query becomes a query subject marked "modelQuery", named from its name attribute. Its
 	 * child elements are dispatched by local name and unknown ones are skipped. Source kinds other
 	 * than model and queryRef create extra nodes in the root namespace rather than under this
 	 * subject.
 	 */
 	private void processQueries( MFWNodeObject namespace ) throws XMLStreamException
  	{
		while (moveToTag("query","queries") ) 
		{
			String name = m_parser.getAttributeValue(null, "name");
			MFWNodeObject pObjQS = namespace.addObjectNode(m_modelRes.RID_querySubject);
			genObjectProperties(pObjQS, name);	
			pObjQS.addProperty( m_modelRes.RID_definitionType, "modelQuery");
		    //  now get the parts of the query.
			 while ( endEncountered("query") == false )
			  {
				  int next = m_parser.next();
				  if ( next == XMLStreamConstants.START_ELEMENT ) 
				  {	
					 String elm = m_parser.getLocalName();
					 if ( "source".equals(elm) ) 
					 {
						// the first child element tells the kind of source.
						 int n = m_parser.nextTag();
						 if ( n == XMLStreamConstants.START_ELEMENT )
						 {
							 String elem = m_parser.getLocalName();
							 if ( "model".equals( elem )
									 || "queryRef".equals( elem))							 
							 {
								 // nothing to do for these sources
							 }
							 else if ( "sqlQuery".equals( elem))
							 {
								 processSql(pObjQS);
							 }
							 else if ( "queryOperation".equals(elem))
							 {
								 processQueryOperation(pObjQS);
							 }
							 else if ( "joinOperation".equals(elem))
							 {
								 processJoinOperand(pObjQS);
							 }
						 }						 
					 }	
					 else if ( "selection".equals(elm) )
					 {
						 processSelection(pObjQS);
					 }
					 else if ( "detailFilters".equals(elm) )
					 {
						 processDetailFilters( pObjQS);
					 }
					 else if ( "summaryFilters".equals(elm) )
					 {
						 processSummaryFilters(pObjQS);
					 }
					 else if ( "slicer".equals(elm) )
					 {
						 processSlicer( pObjQS );						 
					 }
				  }
			  }
			 // Queued only after all its children have been read, so its items and filters already
			 // exist.
			 m_objectsToValidate.add( pObjQS);
		}
	

  	}
	
	
	/**
	 * Every slicerMemberSet found is queued separately, so a slicer with two sets leads to two
	 * slicerMemberSet writes on the same query subject.
	 */
	private void processSlicer( MFWNodeObject pObjQS) throws XMLStreamException
	{
		 while ( moveToTag( "slicerMemberSet", "slicer") )
		  {
			   String expr = m_parser.getElementText();
			   m_expressionsToFix.add( new PropValueToFix( pObjQS, m_modelRes.RID_slicerMemberSet, expr));
		  }
	}
	
	/**
	 * Each detailFilter becomes a filterDefinition child holding an apply value and, when given,
	 * postAutoAggregation copied verbatim.
	 */
	private void processDetailFilters( MFWNodeObject pObjQS) throws XMLStreamException
	{
		  while ( moveToTag( "detailFilter", "detailFilters") )
		  {
			  MFWNodeObject pFilterDef = pObjQS.addObjectNode( m_modelRes.RID_filterDefinition );
			  
			  // if there is no "use" attribute, we use the default value "always".
			  String use = m_parser.getAttributeValue(null, "use");
			  String mfwValue;
			  if ( use != null )
			  {
				  // Example: "optional" becomes "asNeeded" and "required" becomes "always".
				  mfwValue = MapV5UseToMFW( use);
			  }
			  else
				  mfwValue ="always";
			  pFilterDef.addProperty( m_modelRes.RID_apply, mfwValue);
			  
			  String postAutoAggregation =  m_parser.getAttributeValue(null, "postAutoAggregation");
			  if ( postAutoAggregation != null )
			  {
				  pFilterDef.addProperty( m_modelRes.RID_postAutoAggregation, postAutoAggregation);
			  }

			  // Every filterExpression inside this detailFilter is queued as an expression
			  // property of the filter definition.
			  while ( moveToTag( "filterExpression", "detailFilter") )
			  {
				  String expr = m_parser.getElementText();
				  m_expressionsToFix.add( new PropValueToFix( pFilterDef, m_modelRes.RID_expression, expr));
			  }
		  }
	}
	
	/**
	 * Unlike detail filters, the use attribute is copied without mapping, and the expression is
	 * queued under RID_filterExpression rather than RID_expression.
	 */
	private void processSummaryFilters( MFWNodeObject pObjQS ) throws XMLStreamException
	{
		 while ( moveToTag( "summaryFilter", "summaryFilters") )
		  {
			  MFWNodeObject pSummaryFilter = pObjQS.addObjectNode( m_modelRes.RID_summaryFilter );
			  String useValue = m_parser.getAttributeValue(null, "use");
			  if(useValue != null)
			  {
				  pSummaryFilter.addProperty( m_modelRes.RID_use, useValue);
			  }
			  
			  while ( endEncountered("summaryFilter") == false )
			  {
				  // nextTag only accepts whitespace between tags, so non-whitespace text directly
				  // inside summaryFilter makes it throw XMLStreamException.
				  int n = m_parser.nextTag();				  
				  if(n == XMLStreamConstants.START_ELEMENT)
				  {
					  String elm = m_parser.getLocalName();
					  if ( "filterExpression".equals(elm))							 
					  {
						  String expr = m_parser.getElementText();
						  m_expressionsToFix.add( new PropValueToFix( pSummaryFilter, m_modelRes.RID_filterExpression, expr));						 
					  }
					  else if( "summaryFilterLevels".equals(elm))
					  {
						  // Each level that has a refDataItem adds one more summaryFilterLevel
						  // property to the same summary filter.
						  while(moveToTag("summaryFilterLevel", "summaryFilterLevels"))
						  {
							  String refDataItem = m_parser.getAttributeValue(null, "refDataItem");
							  if(refDataItem != null)
							  {
								  pSummaryFilter.addProperty(m_modelRes.RID_summaryFilterLevel , refDataItem);
							  }
						  }
					  }
				  }
			  }				  
		  } 
	}
	
	/**
	 * Without an autoSummary attribute the query subject gets the boolean true; otherwise the
	 * attribute text is stored as it is. Each dataItem becomes a query item whose optional
	 * attributes are copied only when present.
	 */
	private void processSelection( MFWNodeObject pObjQS) throws XMLStreamException
	{
		String autoSummary = m_parser.getAttributeValue(null, "autoSummary");
		if(autoSummary != null)
		{
			pObjQS.addProperty( m_modelRes.RID_autoSummary, autoSummary );
		}
		else
		{
			pObjQS.addProperty( m_modelRes.RID_autoSummary, true );
		}
		
		while ( moveToTag( "dataItem", "selection") )
		{
			  String name = m_parser.getAttributeValue(null, "name");
			  // add a queryItem
			  MFWNodeObject pObjQItem = pObjQS.addObjectNode( m_modelRes.RID_queryItem );
			  genObjectProperties( pObjQItem, name);
			  
			  String aggregate = m_parser.getAttributeValue(null, "aggregate");
			  if(aggregate != null)
			  {
				  // Example: "total" becomes "sum", "automatic" becomes "countNonZero",
				  // "summarize" becomes an empty string, and an unknown value such as "maximum"
				  // passes through unchanged.
				  String mfwAggregateType = MapV5AggregateToMFW(aggregate);
				  if(mfwAggregateType != null)
				  {
					  pObjQItem.addProperty( m_modelRes.RID_regularAggregate, mfwAggregateType );
				  }
			  }
			  String sort = m_parser.getAttributeValue(null, "sort");
			  if(sort != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_sort, sort);
			  }
			  String rollupAggregate = m_parser.getAttributeValue(null, "rollupAggregate");
			  if(rollupAggregate != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_rollupAggregate, rollupAggregate );
			  }
			  String detail = m_parser.getAttributeValue(null, "detail");
			  if(detail != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_detail, detail);
			  }
			  String naInCalcMemberContext = m_parser.getAttributeValue(null, "naInCalcMemberContext");
			  if(naInCalcMemberContext != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_naInCalcMemberContext, naInCalcMemberContext);
			  }
			  String onInaccessibleMember = m_parser.getAttributeValue(null, "onInaccessibleMember");
			  if(onInaccessibleMember != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_onInaccessibleMember,  onInaccessibleMember);
			  }
			  String solveOrder = m_parser.getAttributeValue(null, "solveOrder");
			  if(solveOrder != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_solveOrder, solveOrder);
			  }
			  String extendedCalculatedMember = m_parser.getAttributeValue(null, "extendedCalculatedMember");
			  if(extendedCalculatedMember != null)
			  {
				  pObjQItem.addProperty( m_modelRes.RID_extendedCalculatedMember, extendedCalculatedMember);
			  }		
			  
			  // Only the first expression element of a dataItem is read; with none, moveToTag
			  // stops on the dataItem end tag and the item gets no queued expression.
			  if ( moveToTag("expression", "dataItem") )
			  {
				   String exp = m_parser.getElementText();
				   m_expressionsToFix.add( new PropValueToFix( pObjQItem, m_modelRes.RID_expression, exp));	  
			  }
		  	}
	}
	
	/**
	 * The native SQL gets its own query subject in the root namespace, marked "dbQuery" and
	 * pointing at a data source node by its ID. A missing type attribute defaults to "native".
	 */
	private void processSql( MFWNodeObject querySubject) throws XMLStreamException
	{
		// add a db query subject for the native SQL
		MFWNodeObject dbQuerySubject = m_rootNamespaceNode.addObjectNode(m_modelRes.RID_querySubject);
		String name = m_parser.getAttributeValue(null, "name");
		genObjectProperties(dbQuerySubject, name);
		String dataSource = m_parser.getAttributeValue(null, "dataSource");
		String type = m_parser.getAttributeValue(null, "type");
		String sqlType = "native";
		if ( type != null)
			sqlType = type;

		// either find or add the data source node
		MFWNodeObject dataSourceNode = null;
		// Reuses a data source node already created for the same dataSource attribute, so several
		// SQL queries on one source share a single node.
		for ( int i=0; i<m_dataSources.size(); ++i)
		{
			String cmDataSource = m_dataSources.get(i).getPropertyValue( m_modelRes.RID_cmDataSource);
			if ( cmDataSource.equals( dataSource )==true)
			{
				dataSourceNode = m_dataSources.get(i);
				break;
			}
		}
		
		// node not found, add to the metamodel
		if ( dataSourceNode == null)
		{
			dataSourceNode = m_projectNode.addObjectNode( m_modelRes.RID_dataSource);
			// The suggested name is the root namespace name followed by the data source, e.g.
			// "Report" and "ds1" give "Reportds1"; the ID generator may return a different final
			// name.
			String dataSourceNodeName = m_rootNamespaceName;
			dataSourceNodeName=dataSourceNodeName+dataSource;
			m_dataSources.add( dataSourceNode );
			genObjectPropertiesSimpleName(dataSourceNode, dataSourceNodeName);
			dataSourceNode.addProperty( m_modelRes.RID_cmDataSource , dataSource);
		}	

		// The ID property is read back from the data source node and becomes the dataSourceRef of
		// the db query subject.
		String idValue = dataSourceNode.getPropertyValue( m_modelRes.RID_ID);
		dbQuerySubject.addProperty(m_modelRes.RID_dataSourceRef, idValue);
		dbQuerySubject.addProperty( m_modelRes.RID_definitionType, "dbQuery");
		
		
		while ( endEncountered("sqlQuery") == false )
		  {
			  int next = m_parser.next();
			  if ( next == XMLStreamConstants.START_ELEMENT ) 
			  {
				  String elm = m_parser.getLocalName();
				  if ( "sqlText".equals(elm) )
				  {					  
					  // The text is wrapped as a typed sql element after passing through
					  // CCLXMLUtils.xmlEncode, e.g. with no type attribute the result starts with
					  // `<sql type="native">`.
					  String sqlString = "<sql type=\"";
					  sqlString = sqlString + sqlType;
					  sqlString = sqlString + "\">";
					  String newValue = m_parser.getElementText();
					  StringBuffer sqlOut = new StringBuffer();
					  CCLXMLUtils.xmlEncode(newValue, sqlOut);				  
					  sqlString = sqlString + sqlOut.toString();
					  sqlString = sqlString + "</sql>";
					  dbQuerySubject.addProperty( m_modelRes.RID_sql, sqlString);
					 
				  }
				  else if ( "mdProjectedItems".equals(elm))
				  {
					  // Each projected item becomes a query item whose externalName is the same as
					  // its suggested name.
					  while ( moveToTag( "mdProjectedItem", "mdProjectedItems") ) 
					  {
						  String itemName = m_parser.getAttributeValue(null, "name");
						  MFWNodeObject objNode = dbQuerySubject.addObjectNode(m_modelRes.RID_queryItem);
						  genObjectProperties(objNode, itemName);
						  objNode.addProperty(m_modelRes.RID_externalName,itemName );
					  }
				  }
			  }
		  }
		
		// The db query subject is validated alongside the report queries.
		m_objectsToValidate.add( dbQuerySubject );	

	}
	
	/**
	 * Creates one relationship in the root namespace for the join. The first filterExpression of
	 * joinFilter is queued as its expression. The first joinOperand sets the left cardinalities
	 * and refobj and the second sets the right ones. The relationship is then recorded against the
	 * owning query subject.
	 */
	private void processJoinOperand( MFWNodeObject querySubject) throws XMLStreamException
	{
		MFWNodeObject relationship = m_rootNamespaceNode.addObjectNode( m_modelRes.RID_relationship );
		String buf ="New Relationship ";
		buf += Integer.toString( m_relationshipCount );
		++m_relationshipCount;
		genObjectPropertiesSimpleName(relationship, buf);
		
		// nextTag moves off the joinOperation start tag; the loop then advances once per child via
		// the nextTag at the bottom.
		int next = m_parser.nextTag();
		while ( endEncountered("joinOperation") == false )
		{
			if ( next == XMLStreamConstants.START_ELEMENT) 
			{
				 String elm = m_parser.getLocalName();
				 if ( "joinFilter".equals(elm) == true)
				 {
					 if ( moveToTag( "filterExpression", "joinFilter") )
					 {
						    String expression = m_parser.getElementText();
						    m_expressionsToFix.add( new PropValueToFix( relationship, m_modelRes.RID_expression, expression));
					 }
				 }
				 else if ( "joinOperands".equals(elm) == true)
				 {
					  // now we have 2
					  MFWException.ASSERT( moveToTag("joinOperand", "joinOprands"), "Missing join operand" );
					  String card = m_parser.getAttributeValue(null, "cardinality");
					  String minCard, maxCard;
					  String [] minMax = new String[2];
					  // Example: a cardinality of "1,N" gives "one" and "many".
					  parseCardinalities(minMax, card);
					  minCard = minMax[0]; 
					  maxCard= minMax[1];
					  relationship.addProperty(m_modelRes.RID_leftmincard, minCard );
					  relationship.addProperty(m_modelRes.RID_leftmaxcard, maxCard);				  				
					  
					  if ( moveToTag( "queryRef", "joinOperand"))
					  {
						  // The refQuery name is only queued here and becomes a
						  // namespace-qualified reference in convertExpressions.
						  m_refObjsToFix.add( new PropValueToFix( relationship, m_modelRes.RID_leftrefobj, m_parser.getAttributeValue(null, "refQuery")));
					  }
					  
					  
					  MFWException.ASSERT( moveToTag("joinOperand", "joinOprands"), "Missing join operand" );
					  String card2 = m_parser.getAttributeValue(null, "cardinality");
					  String minCard2, maxCard2;
					  String [] minMax2 = new String[2];
					  parseCardinalities( minMax2, card2);
					  minCard2 = minMax2[0];
					  maxCard2 = minMax2[1];
					  relationship.addProperty(m_modelRes.RID_rightmincard, minCard2);
					  relationship.addProperty(m_modelRes.RID_rightmaxcard, maxCard2);
					  

					  if ( moveToTag( "queryRef", "joinOperand"))
					  {
						  m_refObjsToFix.add( new PropValueToFix( relationship, m_modelRes.RID_rightrefobj, m_parser.getAttributeValue(null, "refQuery")));
					  }
				 }
		 }				
			 next = m_parser.nextTag();			 
		}
		// put replaces any earlier relationship for the same query subject.
		m_queryToRelationships.put(querySubject, relationship );
	}
	
	/**
	 * Creates a query subject marked "queryOperation", with setOperation defaulting to "UNION" and
	 * duplicates defaulting to "remove". queryRefs yields one querySubjectRefs child holding a
	 * queued refobj per queryRef. projectionList yields query items whose externalName matches
	 * their name.
	 */
	private void processQueryOperation ( MFWNodeObject querySubject) throws XMLStreamException
	{
		  String name = m_parser.getAttributeValue(null, "name");
		  String setOperation = m_parser.getAttributeValue(null, "setOperation");
		  String dupli = m_parser.getAttributeValue(null, "duplicates");
		 
		  // add a query subject
		  MFWNodeObject queryOp = m_rootNamespaceNode.addObjectNode(m_modelRes.RID_querySubject);
		  // Queued before its children are read; only the list order is affected, because
		  // validation runs after parsing ends.
		  m_objectsToValidate.add(queryOp);
		  genObjectProperties(queryOp, name);
		  
		  queryOp.addProperty(m_modelRes.RID_definitionType, "queryOperation");

		  queryOp.addProperty( m_modelRes.RID_setOperation, setOperation!=null?setOperation:"UNION");
		  if(dupli != null)
			  queryOp.addProperty( m_modelRes.RID_duplicates, dupli );
		  else
			  queryOp.addProperty( m_modelRes.RID_duplicates, "remove");
		  
		  // read the event following the start element
		 int next = m_parser.next();
		
		// The loop advances with next() rather than nextTag, so text between children is tolerated
		// here, unlike in summary filters.
		while ( endEncountered("queryOperation") == false )
		{			
		  if ( next == XMLStreamConstants.START_ELEMENT )
		  {
			  String elm = m_parser.getLocalName();
			   if ( "queryRefs".equals(elm) ) 
				{
					// create a reference obj
				   MFWNodeObject  querySubjectRefs = queryOp.addObjectNode( m_modelRes.RID_querySubjectRefs );
				   
					while (moveToTag("queryRef","queryRefs") ) 
					{
						String refQuery = m_parser.getAttributeValue(null, "refQuery" );						
						m_refObjsToFix.add( new PropValueToFix( querySubjectRefs, m_modelRes.RID_refobj, refQuery)); 
					}				
				}
				else if ( "projectionList".equals(elm) )
				{
					while ( moveToTag("queryItem","projectionList") )
					{
						String itemName = m_parser.getAttributeValue(null, "name");
						MFWNodeObject objNode = queryOp.addObjectNode(m_modelRes.RID_queryItem);
						genObjectProperties(objNode, itemName);
						objNode.addProperty(m_modelRes.RID_externalName,itemName );				
					}
				}
		  }
		  next = m_parser.next();
		}
	}
	
	/**
	 * The project node must already exist under the cluster root. It gets the report name, and
	 * both its locale and default locale are set to the expression locale. The ID generator is
	 * created here and names the project before the root namespace, whose generated name is stored
	 * as a localized name property.
	 */
	private void populateRootElements(String expressionLocale)
	{            
		m_expressionLocale = expressionLocale;
		m_rootNamespaceName = (String)m_metadataSrc.getConnectionItem("ReportName");
        if((m_rootNamespaceName == null) || ("".equals(m_rootNamespaceName)))
            m_rootNamespaceName = "Report";
		m_projectNode = m_cluster.getRootNode().getObjectNode(m_modelRes.RID_project);
        
		// a project node must already exist at this point
			
        if ( m_projectNode == null )
        {
        	MFWException.ASSERT(false, "No project node present for report adaptor.");
        }        
        m_projectNode.addProperty(m_modelRes.RID_name, m_rootNamespaceName);
        m_projectNode.addProperty(m_modelRes.RID_locale, m_expressionLocale);
        m_projectNode.addProperty(m_modelRes.RID_defaultLocale, m_expressionLocale);
        m_pIDGenerator = new MFWCrnIDGenerator(m_cluster);
        
        // first generate the id for the project node
        m_pIDGenerator.generate(m_projectNode, m_rootNamespaceName, false);
        m_rootNamespaceNode = m_projectNode.addObjectNode(m_modelRes.RID_namespace);
        String sUsedName = m_pIDGenerator.generate(m_rootNamespaceNode, m_rootNamespaceName, false);
        addLocalizedProperty(m_rootNamespaceNode, m_modelRes.RID_name, sUsedName, m_expressionLocale);
	}	

	
	/**
	 * A localized value is stored as a child object node of type ridPropName holding a locale and
	 * a value, not as a plain property; the child is returned.
	 */
	private MFWNodeObject addLocalizedProperty(MFWNodeObject pParentObj, short ridPropName, String sValue, 
            String locale )
	{
		 MFWNodeObject pLocProp = pParentObj.addObjectNode(ridPropName);
		 pLocProp.addProperty(m_modelRes.RID_locale, locale);
		 pLocProp.addProperty(m_modelRes.RID__Value, sValue);
		 return pLocProp;
	}
 
	/**
	 * The name the generator returns is stored as a plain name property, for nodes such as data
	 * sources and relationships that do not take localized names.
	 */
	private void genObjectPropertiesSimpleName( MFWNodeObject objNode, String sSuggestedName)
	{
        String sActualName = m_pIDGenerator.generate(objNode, sSuggestedName, false);
        objNode.addProperty(m_modelRes.RID_name, sActualName);
	}

	/**
	 * An ID is generated even when the suggested name is null or empty; only the localized name
	 * property is skipped in that case.
	 */
	private void genObjectProperties( MFWNodeObject objNode, String sSuggestedName)
	{		
        String sActualName = m_pIDGenerator.generate(objNode, sSuggestedName, false);
        // do not add a name property if there is no suggested name
        if(sSuggestedName == null || sSuggestedName.length() == 0)
        { // do nothing
        }
        else
        {
			addLocalizedProperty( objNode, m_modelRes.RID_name, sActualName, m_expressionLocale);
        }
	}
	
	/**
	 * Only characters 0 and 2 are read, so "0,N" gives zero and many and "1,1" gives one and one.
	 * Anything of length two or less is an internal error. A max character other than 0, 1 or N
	 * leaves minMax[1] as the caller set it.
	 */
	private void parseCardinalities(String [] minMax, String cardinality )
	{
		// cardinality is expected to be of the form: "0,N" or "1,N"  etc
		if (cardinality.length() <= 2) 
        { 
            // internal error
            MFWRptAdaptor.ThrowInternal();
        }
		// parse the min
		if(cardinality.charAt(0) == '0')
		{
			minMax[0] = "zero";
		}
		else if(cardinality.charAt(0) == '1')
		{
			minMax[0] = "one";
		}
		else
		{
			// internal error
			MFWRptAdaptor.ThrowInternal();
		}
		// parse the max
		if(cardinality.charAt(2) == '0')
		{
			minMax[1] = "zero";
		}
		else if(cardinality.charAt(2) == '1')
		{
			minMax[1] = "one";
		}
		else if(cardinality.charAt(2) == 'N')
		{
			minMax[1] = "many";
		}		
	}
	
  	// maps the v5 filter "use" value to the MFW "apply" value
   	private static String MapV5UseToMFW(String v5UseValue)
   	{
   		// Mapping: "required" gives "always", "optional" gives "asNeeded", "prohibited" gives null
   		// and any other value gives "always".
   		String mfwValue = null;
   		if ( "required".equals(v5UseValue))
   		{
   			mfwValue = "always";
   		}
   		else if ( "optional".equals(v5UseValue))
   		{
   			mfwValue = "asNeeded";
   		}
   		else if ( "prohibited".equals(v5UseValue))
   		{
   			mfwValue = null;
   		}
   		else
   			mfwValue = "always";   // default value
   		return mfwValue;
   	}
   	
	// maps the v5 aggregate value to the MFW regular aggregate
	static String MapV5AggregateToMFW( String v5Aggregate )
	{
		// Returns a non-null value for any non-null input: the listed v5 values are renamed and
		// all others are returned unchanged.
		String mfwAggregate = null;
		if ( "none".equals(v5Aggregate) )
		{
			mfwAggregate = "unsupported";
		}
		else if ( "total".equals(v5Aggregate))
		{
			mfwAggregate = "sum";
		}
		else if ( "automatic".equals( v5Aggregate))
		{
			mfwAggregate = "countNonZero";
		}
		else if ( "summarize".equals( v5Aggregate))
		{
			mfwAggregate = "";
		}
		else if ( "notApplicable".equals( v5Aggregate))
		{
			mfwAggregate = "";
		}
		else 
			mfwAggregate = v5Aggregate;
		return mfwAggregate;
	}
	
	/**
	 * Post-processing order: data type validation, then expression conversion, then modeled
	 * properties. The last step needs the based-on info that convertExpressions collects. Only the
	 * exact value "true" for suppressReportValidation skips both validation steps; expressions are
	 * converted in every case.
	 */
	private void parseComplete()
	{
		// The log object records the cluster's state before validation and is ended at once.
		MFWLogReportClusterBeforeValidation bv = new MFWLogReportClusterBeforeValidation( "MFWV5ModelLoader::parseComplete()", m_cluster);		
		
		// all information has been read; now the second pass over the elements
		// for the data types, expressions etc.
		bv.logEnd();
		boolean suppressDataTypeValidation = false;
		String value = (String)m_metadataSrc.getConnectionItem("suppressReportValidation");
		if ("true".equals(value) ) 
		{
			suppressDataTypeValidation = true;
		}

		if ( suppressDataTypeValidation == false )
		{
			validateSpecForDataTypes();		
		}

		convertExpressions();
		
		if(suppressDataTypeValidation == false)
			calculateModeledProperties();
	}
	
	/**
	 * Query item expressions register a BasedOnInfo whose ID list the parser fills; other parents
	 * pass null. A parsed result is wrapped by escapeAndTagStr under "expression", and when the
	 * parser returns null the raw text is stored instead. Each reference becomes the root
	 * namespace ID followed by the name in brackets, e.g. "ns1" and "Query1" give "ns1.[Query1]".
	 */
	private void convertExpressions()
	{
		for ( int i=0; i<m_expressionsToFix.size(); ++i )
		{
			// convert the expressions and keep track of the objects
			// query items are based on
			PropValueToFix expr2Fix = m_expressionsToFix.get(i);
			String exprValue = expr2Fix.mPropValue;
			String outExpression = null;
			MFWNodeObject pParentItem = expr2Fix.mPropParent;
			if (pParentItem.getNameRID() ==  m_modelRes.RID_queryItem)
			{
				BasedOnInfo pBasedOnInfo = new BasedOnInfo(pParentItem);
				m_vBasedOnItems.add( pBasedOnInfo );
				outExpression = MFWV5ExpressionParser.parse( exprValue, expr2Fix.mPropParent, 
						                      m_rootNamespaceName, pBasedOnInfo.m_basedOnIDs, 
						                      m_cluster.getIndexManager() );
			}
			else
			{
				outExpression = MFWV5ExpressionParser.parse( exprValue, expr2Fix.mPropParent, 
	                      					m_rootNamespaceName, null, m_cluster.getIndexManager() );
			}
			if(outExpression != null)
			{
				String finalExpression = MFWStringHelper.escapeAndTagStr("expression", outExpression.toString()); 
				expr2Fix.mPropParent.addProperty(expr2Fix.mPropRID, finalExpression );
			}
			else
			{
				expr2Fix.mPropParent.addProperty(expr2Fix.mPropRID, expr2Fix.mPropValue );
			}
		}
		m_expressionsToFix.clear();		
		// Read once, after parsing, because every reference is qualified by the same root
		// namespace ID.
		String rootNamespaceID = m_rootNamespaceNode.getPropertyValue(m_modelRes.RID_ID);
		// now fix all the referenced objects refs
		for ( int i=0; i<m_refObjsToFix.size(); ++i )
		{
			PropValueToFix refObj2Fix = m_refObjsToFix.get(i);
			String exprValue = refObj2Fix.mPropValue;
			StringBuffer reference = new StringBuffer(rootNamespaceID);
			reference.append(".[");
			reference.append(exprValue);
			reference.append("]");
			refObj2Fix.mPropParent.addProperty(refObj2Fix.mPropRID, reference.toString() );
		}
		m_refObjsToFix.clear();
	}
	
	// called after all expressions have been processed
	private void calculateModeledProperties()
	{
		// Visits the query item children of every queued query subject; relationships and data
		// sources are never queued and so are left untouched.
		for(int idx=0; idx < m_objectsToValidate.size(); idx++)
		{
			List<MFWNode> vQueryItems = m_objectsToValidate.get(idx).getObjectNodes(m_modelRes.RID_queryItem);
			for(int qIdx=0 ; qIdx< vQueryItems.size(); qIdx ++)
			{
				setModeledProperties((MFWNodeObject)vQueryItems.get(qIdx));
			}
		}
	}
	
	/**
	 * With exactly one based-on ID that resolves to a query item, measure or calculation,
	 * properties are derived from that item, filling it first if it has no usage yet. If this
	 * item's own aggregate is null, empty or "unsupported", usage and regular aggregate are copied
	 * from it; otherwise usage defaults to "fact". Format, currency, semi-aggregate and display
	 * and prompt properties are copied when the base has them. Example: aggregate "total" keeps
	 * "sum", gets "fact" and takes the base's format.
	 */
	void setModeledProperties( MFWNodeObject pQItemNode )
	{
		// We copy the properties if we have exactly one based on object,
		// else we just create a simple usage based on the datatype.
		BasedOnInfo basedOnInfo = findBasedOnInfoFor(pQItemNode);
		if ( basedOnInfo != null)
		{						
			// Zero or several based-on IDs fall through to the defaults, as does a lookup that
			// returns null or a node of another type.
			if ( basedOnInfo.m_basedOnIDs.size() == 1 ) 
			{
				// we found the item that this query item is based upon
				MFWNodeObject pBasedOnItem = lookupObjectByID( (String) basedOnInfo.m_basedOnIDs.get(0) );
				if(pBasedOnItem != null &&
						((pBasedOnItem.getNameRID() == m_modelRes.RID_queryItem) ||
					     (pBasedOnItem.getNameRID() == m_modelRes.RID_measure) ||
					     (pBasedOnItem.getNameRID() == m_modelRes.RID_calculation)))
				{
					if(pBasedOnItem.getPropertyValue(m_modelRes.RID_usage) == null)
					{
						// the based on item does not have usage yet,
						// recursively call this function.
						// WARNING: there is no protection against cycles
						setModeledProperties(pBasedOnItem);
					}
					String pAggregateProp = pQItemNode.getPropertyValue(m_modelRes.RID_regularAggregate);
					if((pAggregateProp == null) ||
						("".equals(pAggregateProp)) ||
						("unsupported".equals(pAggregateProp)))
					{
						replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_usage);
						replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_regularAggregate);
					}
					else
					{
						String pUsageNode = pQItemNode.getPropertyValue(m_modelRes.RID_usage);
						if(pUsageNode == null)
						   pQItemNode.addProperty(m_modelRes.RID_usage, "fact");
					}
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_semiAggregate);
					
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_format);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_currency);
					// BI specific properties.
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_displayType);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_MIMEType);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_sortOnRef);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_promptType);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_promptFilterItemRef);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_promptDisplayItemRef);
					replicateProperty(pQItemNode, pBasedOnItem, m_modelRes.RID_promptCascadeOnRef);
					
					return;
				}
			}
		}
		// add the default usage and regular aggregate if none present
		setDefaultUsageAndAggregate(pQItemNode);
		return;
	}
	
	/**
	 * An existing usage other than "unknown" is left alone. Otherwise a null or "unsupported"
	 * aggregate chooses defaults from the datatype, or does nothing when there is no datatype,
	 * while any other aggregate marks the item a fact. Example: "summarize" maps to an empty
	 * string, which is neither null nor "unsupported", so the item gets usage "fact".
	 */
	void setDefaultUsageAndAggregate(MFWNodeObject pItem)
	{		
		// first check, whether we have a usage
		String pUsageNode = pItem.getPropertyValue(m_modelRes.RID_usage);
		if(pUsageNode != null && !"unknown".equals(pUsageNode))
		{
			// EARLY EXIT -- assume that the regular aggregate type matches whatever
		    // usage is specified.
			return;
		}
		// get the regular aggregate node
		String pAggregateProp = pItem.getPropertyValue(m_modelRes.RID_regularAggregate);
		if(pAggregateProp == null || "unsupported".equals(pAggregateProp))
		{
			// use data type to select appropriate default
			String pDataTypeProp = pItem.getPropertyValue(m_modelRes.RID_datatype);
			if(pDataTypeProp != null)
			{
				short opType = MFWDBConversions.translateOperandType(pDataTypeProp);
				String eUsage = MFWV5QueryHelper.calculateBasicUsage(opType);
				// write in appropriate defaults based on this data type
				pItem.addProperty(m_modelRes.RID_usage, eUsage);
				// Aggregates are only written when the item has neither a regular nor a semi
				// aggregate, so an explicit "unsupported" is kept while usage is still set.
				if(pItem.getPropertyValue(m_modelRes.RID_regularAggregate) == null &&
					pItem.getPropertyValue(m_modelRes.RID_semiAggregate) == null)
				{
					StringBuffer eRegularAggr = new StringBuffer();
					StringBuffer eSemiaggr = new StringBuffer();
					calculateBasicAggregate(opType, eUsage, eRegularAggr, eSemiaggr);
					pItem.addProperty(m_modelRes.RID_regularAggregate, eRegularAggr.toString());
					pItem.addProperty(m_modelRes.RID_semiAggregate, eSemiaggr.toString());
				}
				return;
			}
			return;
		}
		else
		{
			// The item is marked with an aggregation, so definitely a fact
			pItem.addProperty(m_modelRes.RID_usage, "fact");
		}
		return;
	}
	
	/**
	 * Appends to the caller's empty buffers: numeric and time interval types get sum/sum as facts
	 * and count/unsupported otherwise, and every other type gets unsupported/unsupported.
	 */
	void calculateBasicAggregate(short opType, String eUsage, StringBuffer regularAggr, StringBuffer semiAggr)
	{
		// only these operand types can be aggregated
		if ( opType == MFWDBConversions.kOperandTypeNumeric
				 || opType == MFWDBConversions.kOperandTypeTimeInterval )
		{
			if ( "fact".equals(eUsage))
			{
				regularAggr.append("sum");
				semiAggr.append("sum");
			}
			else
			{
				regularAggr.append("count");
				semiAggr.append("unsupported");
			}
		}
		else
		{
			regularAggr.append("unsupported");
			semiAggr.append("unsupported");
		}
	}

	/**
	 * Finds a node in the cluster by its ID property within the request context; the caller
	 * handles a null result.
	 */
	MFWNodeObject lookupObjectByID(String sID)
	{
		MFWNodeObject pObj = m_cluster.lookup(MFWModel.getInstance().getIDPropertyInfo(), sID, m_context, null);
		
		return pObj;
	}
	/**
	 * A property missing on the source leaves the target unchanged, so the target keeps whatever
	 * it already holds for that RID.
	 */
	void replicateProperty(MFWNodeObject pObj, MFWNodeObject pBasedOnObj, short ridProp)
	{
		String pBasedOnProp =pBasedOnObj.getPropertyValue(ridProp);
		if(pBasedOnProp != null)
		{
			pObj.addProperty(ridProp, pBasedOnProp);
		}
	}
	
	 /**
	  * Matches by node identity and returns the first entry found, or null for items whose
	  * expression was never converted.
	  */
	 private BasedOnInfo findBasedOnInfoFor( MFWNodeObject pItem )
    {
		 for (int i=0; i<m_vBasedOnItems.size(); ++i)
		 {
			 BasedOnInfo info = m_vBasedOnItems.get(i);
			 if ( info.m_itemObj == pItem )
				 return info;
		 }
		 return null;
    }
	
	/**
	 * Builds a validation request from the queued query subjects, the join relationships and the
	 * package path in a fresh dom4j document. The helper then fills data types for the query
	 * subject items through a bridge created for the request context. The bridge is terminated
	 * after population returns.
	 */
	private void validateSpecForDataTypes()
	{
		Document	doc = DocumentHelper.createDocument();
		
	 	MFWV5QueryHelper helper = new MFWV5QueryHelper(m_expressionLocale, m_context );
	 	Element command = helper.prepareValidateRequest( m_objectsToValidate, m_queryToRelationships,
	 			                                         m_pkgPath, doc );
	 	
	 	MFWV5Bridge bridge = MFWV5Bridge.create(m_context);			 	
	 	try
	 	{
			helper.populateQuerySubjectItemDataTypes( m_objectsToValidate, bridge, command);
	 	}
	 	catch ( RuntimeException rt)
	 	{
	 		throw rt;
	 	}
	 	bridge.terminate();
	}	
}
