package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqemoser.MoserMetadataConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Augment sql query to handle stored procedures.
 *
 */
public final class BindV5SqlQuery extends Transformation
{
    //This transformation creates a SQLQueryBlock inside the V5SqlQuery.
    public static final String NATIVE = "native";
    public static final String PASSTHROUGH = "passThrough";
    
    public BindV5SqlQuery()
    {
        mName = "Bind V5 SQL query.";

        // Run in the 13th pass.
        mPassNumbers = new int[] { 13 };
        
        mTypes = new int[] { V5NodeTypeEnum.SQLQUERY };
    }
    
    /**
     * Collect the names of the sql query items and extract them, then
     * insert a SQL query block. Then add the sql fm's to the v5queryset.
     * 
     * @param node XQE query node
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        ParameterAccessCoordinator pac = environment.getRequestEnvironment()
				.getParameterAccessCoordinator(environment);    
        
        // The return value is not used.
        environment.getMetadataConnection();

        
        //Load the governors
        Governors globalGovernor = new Governors();
        globalGovernor.loadGovernors(pac);
        ((V5SqlQuery)node).setGovernors(globalGovernor);
        
        // Collect the names of the SqlQueryItems and extract them.
        IXQEQueryNode[] children = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.MDPROJECTEDITEM);        
        // Names are kept in child order, which becomes the derived column order below.
        ArrayList<String> nameList = new ArrayList<String>(children.length);
        for (int i=0; i<children.length; i++) {
            IXQEQueryNode child = children[i];
            nameList.add((String)(child.getPropertyValue("name")));
            // The query items are removed from the tree once their names are recorded, so the new
            // block sees only the table child.
            child.extract();
        }

        // Create a new SQL query block and add the table block as its only child
        IXQEQueryNode child = node.getChild(0);
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        if(child.getType() == SQLNodeTypeEnum.SQLSORT)
        {
           qBlock.setForeign(false);
        } 
        else
        {
            qBlock.setForeign(true);
        }
        
        qBlock.setName(((V5SqlQuery)node).getName());

        String typeProp = "type";
        String sqlType = (String)(node.getPropertyValue(typeProp));
        // A missing or empty type is treated as native.
        if ((sqlType == null) || ("".equals(sqlType)))
        {
            sqlType = NATIVE;
        }

        // For stored procedures, passThru and native queries use the
        // derived column list.

        if (child.getType() == SQLNodeTypeEnum.SQLCALL
                || PASSTHROUGH.equals(sqlType) || NATIVE.equals(sqlType))
        {
            qBlock.setDerivedColumnList(nameList);
        }
        
        child.insertParent(qBlock);
        // Only applies when the great-grandparent exists and is a query set; otherwise no query
        // set bookkeeping is done.
        if (node.getParent() != null && node.getParent().getParent() != null && node.getParent().getParent().getParent() != null )
        {
        	IXQEQueryNode topNode = node.getParent().getParent().getParent();
        	if(topNode.getType() == V5NodeTypeEnum.QUERYSET )
        	{
		        V5QuerySet querySet = (V5QuerySet)node.getParent().getParent().getParent();
				querySet.setExecutingSqlQuery();
		        MetadataConnection mc = environment.getMetadataConnection();
		        if (mc instanceof MoserMetadataConnection) {
		        	Set<String> fms = (Set<String>)querySet.getPropertyValue("sqlQueryFM");
		        	// The set is filled only once per query set; later SQL queries find it already
		        	// present and skip the package scan.
		        	if (fms == null) {
		        		fms = new HashSet<String>();
		        		querySet.setPropertyValue("sqlQueryFM", fms);
			        	//retrieve fm names which are used as 'use spec' by 
		        		//the sql package and add to the query set node
			        	MoserMetadataConnection moserMC = (MoserMetadataConnection) mc;
			        	Map<String, Pair> pkgs = moserMC.getPackages();
			        	for (Pair p : pkgs.values()) {
			        		@SuppressWarnings("rawtypes")
							Map useSpec = (Map) p.getSecond();
			        		String typeInUseSpec = "type";
			        		String type = (String) useSpec.get(typeInUseSpec);
			        		// This throws if a use spec has no type entry; packages of type lwOlap
			        		// are left out, compared without regard to case.
			        		if(!type.equalsIgnoreCase("lwOlap")){
			        			String searchPath = (String) useSpec.get("searchPath");
					        	if (searchPath != null) {
					        		fms.add(appendSuffix(searchPath));
					        	}
			        		}
						}
		        	}	        	
		        }
        	}
        }
    }
    
    //append the model suffix unless the search path already contains it
    private String appendSuffix (String searchPath) {
    	final String suffix = "/model";
		// lastIndexOf finds the suffix anywhere in the path, not only at the end: "a/model/b" is
		// returned unchanged, while "a/b" becomes "a/b/model".
		int i = searchPath.lastIndexOf(suffix);
		if (i == -1) {
			return searchPath + suffix;
		}
		return searchPath;
    }
    

    /**
     * Determine if the transformation should be applied.
     * 
     * @param node XQE query node to test.
     * @param environment Planning environment
     * @return boolean indicating if transformation should be applied.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = false;

        // Check to see that there isn't a SQL Query Block
        if(node.getChild(0).getType() != SQLNodeTypeEnum.SQLQUERYBLOCK)
        {
            status = true;
            traceQueryCondition(status, "The V5 SQL query has not been bound.", trace);
        }
        else
        {
            traceQueryCondition(status, "The V5 SQL query has been bound.", trace);
        }

        return status;
    }

}
