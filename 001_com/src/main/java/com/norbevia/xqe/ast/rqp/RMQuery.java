/*
 * RMQuery is an RQP node that holds one query subject in its property map and builds its child
 * nodes from it. The populate method runs populateSQLAST (empty in this class), then the item
 * list, then the embedded filter list, each time reading the query subject back from the property
 * map. For nodes whose getType reports RMSQLCALCFILTER or RMSQLASVIEW, parseQuerySQL generates the
 * subject's SQL AST, adds it as a child and registers its relational data sources with the
 * planning environment. Accessors store correlation name, name parts, wrapper subject and the
 * computed-join-plan flag as node properties, so setQuerySubject is expected to run before
 * populate or parseQuerySQL.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CreateUniqueValidSqlIdentifierForSqlRangeVar;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;

import java.util.List;

/**
 * RMQuery represents a Query Subject entry in the RQP
 */

public class RMQuery extends RQPNode{

	public static final String PROP_OBJECT_QUERYSUBJECT = "querySubject";
	public static final String PROP_OBJECT_QUERYSUBJECT_WRAPPER = "querySubjectWrapper";
	public static final String PROP_COMPUTEDJOINPLAN = "computedJoinPlan";
	public static final String HAS_DETERMINANT = "hasDeterminant";
    public static final String PROP_STRING_CORRELATION_NAME = "correlationName";
    public static final String PROP_STRINGARRAY_NAMEPARTS = "nameParts";
    public static final String IS_ALIAS = "isAlias";
	
    public static final String PROP_AGGREGATE_QS = "aggregateQuerySubject";  	
    private static final String PROPERTY_SQL = "sql";
    private static final String MACRO_MARKER = "#";
	private static final String DBHINT_KW = "DBHINT={";
    public static final String PROP_SELECTCONTROL = "selectControl";
    
	/**
	 * Package-private, so code outside this package cannot construct the node directly.
	 */
	RMQuery() {
	}

    /**
     * @return The type of node
     * */
     @Override
    public int getType() {
            return RQPNodeTypeEnum.RMQUERY;
    }

	/**
     * Check if the node is of a given category.
     *  
     * @param type the category to check
     * @return "true" if it is of the given type, otherwise a false
     */
     @Override
	public boolean isOfCategory(final int type)
    {
        // Matches its own type here and defers every other category to RQPNode, so broader RQP
        // categories still match.
        if(type == RQPNodeTypeEnum.RMQUERY){
            return true;
        }
        else{
             return super.isOfCategory(type);
         }
    }
    
    /**
     * Sets the query subject and picks up a database hint from its description.
     *
     * @param querySubject QuerySubject in set.
     */
    public void setQuerySubject(final IQuerySubject querySubject, PlanningEnvironment env)
    {
    	// The subject is stored before the description is checked, so it is kept even when there
    	// is no hint.
    	setPropertyValue(PROP_OBJECT_QUERYSUBJECT, querySubject);

    	String desc = querySubject.getDescription();
    	if (desc == null || desc.isEmpty()) {
    		return;
    	}

    	// Only the first DBHINT={ is used. For a description "x DBHINT={FIRST_ROWS} y", the text
    	// after the keyword is "FIRST_ROWS} y", cutting at the first "}" gives "FIRST_ROWS", and
    	// that is stored as "dbHint". Without a closing brace, or with empty braces, nothing is
    	// stored, and an earlier "dbHint" value is left as it was.
    	int index = desc.indexOf(DBHINT_KW);
    	if (index != -1) {
    		String hintPart = desc.substring(index + DBHINT_KW.length());
    		index = hintPart.indexOf("}");
    		if (index != -1) {
    			hintPart= hintPart.substring(0, index);
    			if (hintPart.isEmpty() == false) {
    				// Macro expansion runs only when the hint contains "#", using the query
    				// subject's local parameters.
    				if (hintPart.contains(MACRO_MARKER)) {
    					MacroExpander mxpander = new MacroExpander();
                		mxpander.setLocalParameters(MetadataContext.getLocalParameters(querySubject));
                		hintPart = mxpander.expand(null, env, hintPart);
    				}
    				setPropertyValue("dbHint", hintPart);
    			}
    		}
    	}
    }
    
    /**
     * 
     * @return QuerySubject in set.
     */
    public IQuerySubject getQuerySubject()
    {
    	return  (IQuerySubject) getPropertyValue(PROP_OBJECT_QUERYSUBJECT);
    }
    
    public void setComputedJoinPlan(boolean bValue)
    {
    	setPropertyValue(PROP_COMPUTEDJOINPLAN, bValue);   	
    }
    
    public boolean getComputedJoinPlan()
    {
    	// An unset flag reads as false.
    	Boolean ret = ((Boolean)(getPropertyValue(PROP_COMPUTEDJOINPLAN)));
		if (ret == null) 
			return false;
		else
			return ret;
    }

    /**
     * The SQL AST hook runs first, then the item list is deployed before the filter list.
     */
    public void populate(PlanningEnvironment env)
    {
    	populateSQLAST(env);
        populateQueryItemList(env);
        populateFilterList(env);
    }

    public RMQueryItemList getRMQueryItemList(PlanningEnvironment envInfo)
    {
    	RMQueryItemList qiList = null;
    	// An existing single item list is reused; otherwise a new one is made through the
    	// environment's node factory and added as a child, so later calls find it.
    	IXQEQueryNode[] children = getChildrenOfType(RQP_ITEMLIST);
    	if(children.length == 1){
    		// Re-use the existing item list.
    		qiList = (RMQueryItemList)children[0];
    	}
    	else{
    		qiList = (RMQueryItemList)envInfo.getNodeFactory().createNode(RQP_ITEMLIST);
    		addChild(qiList);
    	}
    	return qiList;
    }
    
    private void populateQueryItemList(PlanningEnvironment envInfo)
    {
    	IQuerySubject qs = getQuerySubject();
    	RMQueryItemList qiList = getRMQueryItemList(envInfo);
    	qiList.deployRMQueryItemList(qs, envInfo);
    }

	public RMQueryItem getRMQueryItem(V5BoundModelIdentifier v5Identifier)
    {
		RMQueryItem ret = null;
		IXQEQueryNode itemList = getFirstChildByType(RQP_ITEMLIST);
		// Returns null when no item list child exists yet, for example before populate; otherwise
		// the list's map lookup decides.
		if(itemList==null){ 
			return null;
		}
		RMQueryItemList qiList = (RMQueryItemList)itemList;
		ret = qiList.getRMQueryItem(v5Identifier);
		
		return ret;
	}

    
    /**
     * Returns a copy of the SQL AST for the query subject.
     * 
     * @param nodeFactory factory used to copy the AST
     * @return the copied SQL range variable, or null if there is not exactly one
     */
    public IXQEQueryNode getSQLForQuerySubject(IXQENodeFactory nodeFactory)
    {
        IXQEQueryNode[] childrenList = this.getChildrenOfType(IXQEQueryNode.IXQE_SQLRANGEVAR);
        
        // The copy is deep, so the caller can change it without touching this node's AST. The
        // result is null when there are no range-variable children or more than one.
        if (childrenList.length == 1) 
        {
            IXQEQueryNode childNode = nodeFactory.deepCopyNode(childrenList[0]);
            return childNode;
        }
        
        return null;
     }

    /**
     * Empty hook; subclasses can override it to build the SQL AST during populate.
     */
    public void populateSQLAST(PlanningEnvironment env)
    {
    }

    /**
     * Parses the SQL of the query subject into an AST and adds it as a child.
     */
    public void parseQuerySQL(PlanningEnvironment env)
    {
        // The RMQuery type itself does not pass this check, so parsing only happens for node types
        // that report one of these two values through getType.
        if ((getType() != RQPNodeTypeEnum.RMSQLCALCFILTER) && (getType() != RQPNodeTypeEnum.RMSQLASVIEW))
        	return;
    	
    	IQuerySubject qs = getQuerySubject();
    	// With macro tracing on, the unexpanded SQL is recorded before parsing.
    	if(MacroExpander.getXQETracingEnabledForMX()) {
    		setUnexpandedSQLProperty(this, qs);
    	} 				
    	
    	try {
			IXQEQueryNode node = qs.generateSQLAST(env,this, null);
			node.setPropertyValue("fullQSName", this.getName());
			// When the AST has exactly one column-star and the SQL is not trivial, every relation
			// that is not directly under a range variable gets a new range variable, named after
			// the relation, inserted as its parent.
			if (node.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMNSTAR, false).length == 1
					&& QuerySubjectSQLGenerator.isTrivialSql((SQLRangeVar)node) == false) {
				// give every relation its own range variable
				IXQEQueryNode[] rels = node.getDescendantsOfType(IXQEQueryNode.IXQE_SQLRELATION, false);
				for (IXQEQueryNode rel : rels) {
					if (rel.getParent().getType() != IXQEQueryNode.IXQE_SQLRANGEVAR) {
						SQLRangeVar rv = (SQLRangeVar) env.getNodeFactory().createNode(IXQEQueryNode.IXQE_SQLRANGEVAR);
						rv.setName(((SQLRelation) rel).getName());
						rel.insertParent(rv);
					}	
				}
			}		
			
			// flag range vars that are not a plain relation as derived tables
			IXQEQueryNode[] rangeVars = node.getDescendantsOfType(IXQEQueryNode.IXQE_SQLRANGEVAR, false);
			for (IXQEQueryNode rangeVar : rangeVars) {
					// A range variable is flagged as a derived table unless it has exactly one
					// child and that child is a relation.
					if ( rangeVar.getNumberChildren() != 1 || rangeVar.getChild(0).getType() != IXQEQueryNode.IXQE_SQLRELATION)
						rangeVar.setPropertyValue("derivedTableOfDBQS", true);
			}

			
			// The AST is attached before data sources are looked up from its nodes.
			addChild(node);
			
			// register any relational data sources in the order they appear
            List<IXQEQueryNode> ranges = node.getDescendantsOfTypesOrdered(new int[]{IXQEQueryNode.IXQE_SQLRELATION, IXQEQueryNode.IXQE_SQLRANGEVAR}, true);
    		// Sources are added in the order the nodes appear; null and non-relational sources are
    		// skipped.
    		for (IXQEQueryNode n : ranges ) {
    			IDataSource ds = CreateUniqueValidSqlIdentifierForSqlRangeVar.getDataSource(n, env);
                if (ds != null) {
                	if(ds.isRelational()){
                		env.addDataSource(ds);
                	}
                }
    		}    		
		} catch (ParseException e) {
			// parse errors are tolerated while parameters are still unresolved
			RequestEnvironment requestEnvironment = env.getRequestEnvironment();
			Parameters parameters = requestEnvironment.getRequestParameters();

			// When the request has no unresolved parameters, the parse error is rethrown wrapped.
			// Otherwise it is dropped, and the node gets no SQL child.
			if (parameters.hasUnresolvedParameters() == false) {
				throw new XQERuntimeException(e);
			}
		}

       // After parsing, the macro-expanded SQL replaces the unexpanded text in the "sql" property.
       if(MacroExpander.getXQETracingEnabledForMX()) {
           setExpandedSQLProperty(env, qs);
       }    	        
    }
    
    private void setUnexpandedSQLProperty(RMQuery query, IQuerySubject qs) {
    	String sql = qs.getSql();
    	// The property is set only when the SQL contains "#"; otherwise "sql" is left as it was.
    	if (sql.contains(MACRO_MARKER)) {
    		QuerySubjectSQLGenerator gen = new QuerySubjectSQLGenerator();
    		sql = gen.getUnexpandedSQL(qs);
    		setPropertyValue(PROPERTY_SQL, sql);
    	}
    }
      
    private void setExpandedSQLProperty(PlanningEnvironment env, IQuerySubject qs) {
    	String sql = qs.getSql();
    	if (sql.contains(MACRO_MARKER)) {
    		// This generator is built with this node, and its SQL type is passed to the expansion
    		// together with the environment.
    		QuerySubjectSQLGenerator gen = new QuerySubjectSQLGenerator(this);
    		String unexpandedSQL = gen.getUnexpandedSQL(qs);
    		setPropertyValue(PROPERTY_SQL, gen.getMacroExpandedSQL(env, unexpandedSQL, gen.getSqlType(), qs));
    	}    		
    }    
    
    public RMEmbeddedFilterList getRMEmbeddedFilterList(PlanningEnvironment envInfo)
    {
    	IQuerySubject qs = getQuerySubject();
    	// Delegates to getOrCreateEmbeddedFilterList, so calling it more than once returns the
    	// same list.
    	return getOrCreateEmbeddedFilterList(envInfo, qs);
    }
    
    public void populateFilterList(PlanningEnvironment envInfo)
    {
    	IQuerySubject qs = getQuerySubject();
    	RMEmbeddedFilterList emList = getRMEmbeddedFilterList(envInfo);
    	emList.deployRMEmbeddedFilterList(qs, envInfo);
     }

	public String getCorrelationName() {
		return (String)getPropertyValue(PROP_STRING_CORRELATION_NAME);
	}

	public void setCorrelationName(String string) {
		setPropertyValue(PROP_STRING_CORRELATION_NAME, string);
	}

	public String getNameFromNameParts() {
		String[] nameParts = getNameParts();
		// Needs name parts set to a non-empty array; for {"ns", "Orders"} it returns "Orders".
		String name = nameParts[nameParts.length-1];
		return name;
	}

	public void setNameParts(String[] nameParts) {
		setPropertyValue(PROP_STRINGARRAY_NAMEPARTS, nameParts);
	}

	public String[] getNameParts() {
		return (String[])getPropertyValue(PROP_STRINGARRAY_NAMEPARTS);
	}
	public void setWrapperQuerySubject(IQuerySubject qs) {
		setPropertyValue(PROP_OBJECT_QUERYSUBJECT_WRAPPER, qs);
	    // The correlation name is overwritten with the wrapper subject's name.
	    setCorrelationName(qs.getName());
	}
	
	public IQuerySubject getWrapperQuerySubject() {
		return (IQuerySubject) getPropertyValue(PROP_OBJECT_QUERYSUBJECT_WRAPPER);
	}
	
}
