/*
 * Copies the queryProcessing hint from the referenced V5 query onto the MDX query, then derives
 * processing settings from it according to the data source type. For "BW" the hint sets or clears
 * forced local processing; for "TMR" it sets the request processing mode on both the MDX query and
 * the planning environment's multi-request context. apply afterwards marks the V5 query with a
 * private property, and passesNodeCondition counts the work as done only when that marker and the
 * MDX query's queryProcessing property are both present.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RetrieveQueryProcessingQueryHint extends Transformation{
  
	/**
	 * Property key stored on the V5Query, not on the MDX query, recording that apply has run for
	 * it.
	 */
	private final static String RETRIEVE_QUERY_PROCESSING_QUERY_HINT_APPLIED = "RetrieveQueryProcessingQueryHint_Applied"; 

  public RetrieveQueryProcessingQueryHint() {
    mName = "This Transformation retrieves Query Processing Query Hint from V5Query and propagate it to MDXQuery.";
    mPassNumbers = new int[]{ 2 };
    mTypes = new int[]{ OLAPNodeTypeEnum.MDX_QUERY };
  }
  
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment){
    MDXQuery mdxQuery = (MDXQuery)node;
    String refQueryName = mdxQuery.getRefQueryProperty();
        
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    // passesNodeCondition has ensured this value is non-null, so the equals calls below are safe
    // to make on it.
    String queryProcessing = (String)v5Query.getPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName());
    mdxQuery.setQueryProcessingProperty(queryProcessing);
    // For BW datasource, we still need to control local query processing from the query processing query hint.
    if (mdxQuery.getDataSourceType().equals("BW")){
      if (queryProcessing.equals("databaseOnly")) {
        mdxQuery.setforceLocalQueryProcessing(false);
      } else if (queryProcessing.equals("minimizeLocal")) {
        mdxQuery.setforceLocalQueryProcessing(true);
      }   
    } else if (mdxQuery.getDataSourceType().equals("TMR")) {
      XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
      // TMR gets DATABASEONLY only when the XQE configuration property qsAllowDatabaseOnlyForPA is
      // true (default false) and the hint is "databaseOnly"; every other case, such as
      // "minimizeLocal" or the property being off, sets DEFAULT instead.
      if (config.getBooleanProperty("qsAllowDatabaseOnlyForPA", false) && queryProcessing.equals("databaseOnly")) {
    	  mdxQuery.setRequestProcessing(MultiRequestContext.RequestProcessing.DATABASEONLY);
    	  // The environment's multi-request context is always given the same mode as the MDX
    	  // query.
    	  environment.getMultiRequestContext().setRequestProcessing(MultiRequestContext.RequestProcessing.DATABASEONLY);
      }
      else {
    	  mdxQuery.setRequestProcessing(MultiRequestContext.RequestProcessing.DEFAULT);
    	  environment.getMultiRequestContext().setRequestProcessing(MultiRequestContext.RequestProcessing.DEFAULT);      	  
      }
    }
    
    // Mark the hint as applied on the V5Query.
    v5Query.setPropertyValue(RETRIEVE_QUERY_PROCESSING_QUERY_HINT_APPLIED, Boolean.TRUE);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
    XQETrace trace = environment.getTrace();
    MDXQuery mdxQuery = (MDXQuery)node;
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    String refQueryName = mdxQuery.getRefQueryProperty();
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    if (v5Query == null) {
      traceQueryCondition(false, "Can't find V5Query.", trace);
      return false;
    }
    
    // Both markers are required: if the MDX query lacks queryProcessing or the V5 query lacks the
    // applied marker, the hint is propagated again.
    if (mdxQuery.getPropertyValue("queryProcessing") != null
    		&& v5Query.getPropertyValue(RETRIEVE_QUERY_PROCESSING_QUERY_HINT_APPLIED) != null) {
      traceQueryCondition(false, "The MDXQuery has already retrieved the \'queryProcessing\' query hint.", trace);
      return false;
    }
    
    String queryProcessing = (String)v5Query.getPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName());
    if (queryProcessing == null) {
      traceQueryCondition(false, "There is no query processing hint specified.", trace);
      return false;
    }
    
    traceQueryCondition(true, "The v5Query is found in V5QuerySet. Need to propagate the query processing query hint to the MDXQuery.", trace);
    return true;
  }
  
  @Override
  public void dumpSpecificationReferences(XQETrace trace)
  {
    trace.beginElement("specification", -1);
    trace.attribute("type", "schema");
    trace.attribute("category", "element");
    trace.attribute("element", "queryProcessing");
    trace.endElement();
  }
}
