package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generates the XMdx runtree node based on the compressed (valid) runtree.
 */
public final class GenerateXMdxNode extends Transformation
{

    /** The logger. */
    private static XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE",
            "QueryProcessing",LogLevel.INFO);
	
    /**
     * Constructs the transformation for generating the XMdx runtreeNode.
     */
    public GenerateXMdxNode()
    {
        mName = "Generate The XMdx node, the runtree node executing a planned MDX query against a database.";
        mPassNumbers = new int[]{3};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
    }

    /**
     * Applies the transformation to the query.
     * @param ASTNode where to apply the transformation (current node on the descending visit)
     * @param environment environment
	 */
    @Override
    public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
    	// generates the runtree counterpart
    	IXQENodeFactory nFactory = environment.getNodeFactory();
    	MDXQuery aMDXQueryNode = (MDXQuery) ASTNode;

        // Query processing type is logged only for a root of type 101002 and only when INFO is on,
        // so other roots pay nothing.
        if (logger.isOn(LogLevel.INFO) && (environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET))
        {
            aMDXQueryNode.logQueryProcessingType(logger);
             
        }

    	MDXFromCube aFromCube = aMDXQueryNode.getMDXFrom();
    	IDataSource aDataSource = aFromCube.getCMDataSource();
    	// The map is read once here and looked up below for the optional catalog.
    	Map<String,Object> aPropMap = aDataSource.getMetadataProperties();
        XMdx aXMdxNode = (XMdx) nFactory.createXNode(XNodeTypeEnum.XMDX);
        
        List<MDXDimensionProperties> aDimensionPropertiesList  = new ArrayList<MDXDimensionProperties>();
        //collect the MDXDimensionProperties information for dimensions for CM nested query
        for (MDXEdge aEdge:aMDXQueryNode.getEdges())
        {
            // One entry is added per edge in edge order, and null entries are kept, so list
            // positions line up with edge positions.
            aDimensionPropertiesList.add(aEdge.getDimensionProperties());
        }
        aXMdxNode.setDimPropertiesForAncestorQuery(aDimensionPropertiesList);
        aXMdxNode.setDataSource(aDataSource);
         
    	// Checks if the datasource used for the current cube asks for a particular catalog
   		Object o = aPropMap.get("catalog");
   		// An absent catalog becomes an empty string, so the XMdx never holds a null catalog; the
   		// cast fails if the property is not a String.
   		if (null != o) {
   			aXMdxNode.setCatalog((String)o);
   		} else {
   			aXMdxNode.setCatalog("");
   		}
   		// Determines and assigns the cube
   		aXMdxNode.setCube(aFromCube.getCube().getName());
   		
   		// Assigns the MDXQuery to the XMdx
   		aXMdxNode.setMDXQuery(aMDXQueryNode);

	    // Assigns  the number of axis of the query to the the XMdx
    	aXMdxNode.setAxisCount(aMDXQueryNode.getNumberOfEdges());
    	
	    // Determines whether the query retrieves constant values or not
    	aXMdxNode.setIsConstantQuery (aMDXQueryNode.isConstantQuery());

        // Unlike the decoration transformations, the MDXQuery stays in the tree as the child of
        // the new XMdx, which still holds a reference to it.
        ASTNode.insertParent(aXMdxNode);
    }

    /**
     * Implements the condition for the transformation.
     * @param ASTNode the node on which the transformation is applyied
     * @param environment environment
     * @return true if the transformation is applicable on the node, false otherwise
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        boolean aSuccess = true;
        XQETrace trace = environment.getTrace();

        // checks whether the query transform everything to correct Mdx
        int aResult = ASTNode.isValidPlannedQuery();
    	String aMsg;

        // isValidPlannedQuery returns -1 when the whole plan is valid; any other value is the id
        // of the failing node.
        if (aResult == -1)
        {
       		aMsg = "The MDX query is valid.";
       		traceNodeCondition(aSuccess, aMsg, trace);
    		return aSuccess;
        }
        else
        {
        	aSuccess = false;
       		aMsg = "The MDX query is not valid. Found issues in node " + aResult;
       		traceNodeCondition(aSuccess, aMsg, trace);
			IXQENodeFactory nFactory = environment.getNodeFactory();
			// The failing id is turned into a readable name, first as a node type, then through
			// the node index; the raw number is the last fallback for the message.
			String isValid = nFactory.getNodeTypeName(aResult); 
    		if (isValid==null)
    		{
        		isValid = nFactory.getNodeIndex().getNodeByID(new Integer(aResult)).getNodeTypeName();
    		}
			if (isValid==null) {isValid=String.valueOf(aResult);}  
    		// Failure throws instead of returning false, so an invalid MDX plan stops planning
    		// rather than skipping this transformation.
    		throw new XQERuntimeException(XQEMessageKeys.PLN_V5PlanFailed,isValid);
        }
    }
}
