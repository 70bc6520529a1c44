/*
 * Attaches a missing-member validation subquery to an OLAP edge-mapping node. passesNodeCondition
 * requires capabilities that support "queryProviderForMUNs", together with the edge mapping's own
 * request for a validate query. The capabilities come from the first XMDX-category descendant's
 * query, or else from the environment. apply mirrors the ancestors transformation: it picks a
 * local or remote MDX node type and copies data source and catalog from the first suitable MDX
 * node. It then stores a MissingMemberValidateQuery on the edge mapping with
 * setMissingMemberQuery.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XDimensionalStoreReference;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.MissingMemberValidateQuery;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateMissingMemberValidateSubQuery extends Transformation
{
    /**
     * Constructor.
     */
    public GenerateMissingMemberValidateSubQuery()
    {
        mName = "Generate the missing member's subquery node that may be used for any OLAPMemberDecorationRules.";
        // Pass zero and XOLAPEDGEMAPPING match GenerateAncestorsSubQuery, so both can act on the
        // same edge mapping.
        mPassNumbers = new int [] {0};
        mTypes = new int [] {XNodeTypeEnum.XOLAPEDGEMAPPING};

    }        

    /**
     * Apply the transformation to a specific type of node.
     * @param node the XOLAPEdgeMapping node for which the transformation 
     *  is going to be applied.
     * @param environment the environment state data.
     */
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment environment)
    {
        XOLAPEdgeMapping xEdgeMappingNode = (XOLAPEdgeMapping)node;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        ICube cube = xEdgeMappingNode.getCube();
        
        XMdx missingMemberQueryXMDX = null;
      
        // A local provider interface on the cube's model data source yields an XMdxLocal node,
        // handled through the XMdx type.
        if (XOLAPEdgeMapping.isLolapQueryProviders(cube.getModelDataSource().getInterface()))
        {
            missingMemberQueryXMDX = (XMdx) nodeFactory.createXNode(XNodeTypeEnum.XMDXLOCAL);
        }
        else
        {
            missingMemberQueryXMDX = (XMdx) nodeFactory.createXNode(XNodeTypeEnum.XMDX);
        }
   
        // The same descendant search as the ancestors transformation. At least one match is
        // required, because xNodes[0] is read next.
        int[] types = {XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL, XNodeTypeEnum.XCELLMAPPING, XNodeTypeEnum.XDIMENSIONALSTOREREF};
        IXQEQueryNode[] xNodes = xEdgeMappingNode.getDescendantsOfTypes(types, false);
        if (xNodes.length==0)
        {
            xEdgeMappingNode.throwInternalError("xNodes.length == 0");
        }
        // The first descendant is the fallback when no MDX node with a non-CustomQuery query is
        // found. It may be a cell mapping.
        IXQEQueryNode xMdxNode = xNodes[0];
        int[] xmdxTypes = {XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL};  
        for( IXQEQueryNode xNode : xNodes)
        {
        	IXQEQueryNode aNode = xNode;
        	if(aNode.getType() == XNodeTypeEnum.XDIMENSIONALSTOREREF){
        		IXQEQueryNode[] xmdxNodes = 
        			((XDimensionalStoreReference)aNode).getReferencedDimStore().getDescendantsOfTypes(xmdxTypes, false);
        		// The referenced dimensional store must contain an MDX or local MDX descendant,
        		// since its first one is taken.
        		aNode = xmdxNodes[0];
        	}
        	if(aNode.getType() == XNodeTypeEnum.XMDX){
        		if (!(((XMdx)aNode).getMDXQuery() instanceof CustomQuery)){
        			xMdxNode = aNode;
        			break;
        		}
        	}
        	else if (aNode.getType() == XNodeTypeEnum.XMDXLOCAL){
        		if (!(((XMdx)aNode).getMDXQuery() instanceof CustomQuery)){
        			xMdxNode = aNode;
        			break;
        		}
        	}
        }
        
       
        // If the selected node is neither MDX type, for example a fallback cell mapping, the new
        // node gets no data source, catalog or cube name.
        if(xMdxNode.getType() == XNodeTypeEnum.XMDX){
            XMdx xMdx = (XMdx)xMdxNode;
            missingMemberQueryXMDX.setDataSource(xMdx.getDataSource());
            missingMemberQueryXMDX.setCatalog(xMdx.getCatalog());
            missingMemberQueryXMDX.setCube(cube.getName());
        }
        else if(xMdxNode.getType() == XNodeTypeEnum.XMDXLOCAL){
            XMdxLocal xMdxLocal = (XMdxLocal)xMdxNode;
            missingMemberQueryXMDX.setDataSource(xMdxLocal.getDataSource());
            missingMemberQueryXMDX.setCatalog(xMdxLocal.getCatalog());
            missingMemberQueryXMDX.setCube(cube.getName());
        }
        
        // The factory key "MissingMemberValidateQuery" must produce a MissingMemberValidateQuery
        // for the cast to hold.
        MissingMemberValidateQuery missingMemberQuery = (MissingMemberValidateQuery) CustomQueryFactory.createCustomQuery("MissingMemberValidateQuery", cube);

        String dataSourceType = xEdgeMappingNode.getDataSource().getInterface();
        // TM1 interfaces and "TMR" turn parameter escaping off. Other sources keep the query's
        // default.
        if(DataSourceTypeEnum.isTM1(dataSourceType) || dataSourceType.equals("TMR"))
        {
            missingMemberQuery.setEscapeParameters(false);           
        }
        missingMemberQueryXMDX.setMDXQuery(missingMemberQuery);           
            
        //Insert missingMemberQueryXMDX node   
        xEdgeMappingNode.setMissingMemberQuery(missingMemberQueryXMDX);

        // Flags the tree as modified once the subquery is stored on the edge mapping.
        environment.setTreeHasBeenModified();
    }
    
    /**
     * If the XOLAPEdgeMapping node has OLAP Missing Member decoration rules and at least one of these 
     * rules will require an additional missing members query, then a xMDXQuery node containing
     * a MissingMemberValidateQuery object will be generated.
     * 
     * @param node the XOLAPEdgeMapping node for which the transformation 
     *  is going to be applied.
     * @param environment the environment state data.
     * @return true if node satisfies the condition, false otherwise.
     */
	public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        IDataSourceCapabilities capabilities = null;

        // The search is by the XMDX category, and the result is cast to XMdx. A null result falls
        // through to the environment's capabilities.
        XMdx xMdxNode = (XMdx)node.getFirstDescendantOfCategory(XNodeTypeEnum.XMDX, false);
        if(xMdxNode !=null){
        	capabilities = xMdxNode.getMDXQuery().getCapabilities();
        }
        else{
        	// The environment is asked for capabilities with a null argument. A null result makes
        	// the condition false.
        	capabilities = environment.getCapabilities(null);
        }
        XOLAPEdgeMapping xNode = (XOLAPEdgeMapping)node;
        
        //Introduce this transform only if the datasource supports MUNs
        
        boolean missingMemberValidateQueryRequired = 
        	capabilities != null && capabilities.isSupported("queryProviderForMUNs") &&
        		xNode.isMissingMemberValidateQueryRequired();

        // The traced pass/fail flag is the edge mapping's requirement alone, while the message
        // shows the combined value. The two differ when the capability check fails.
        traceNodeCondition(xNode.isMissingMemberValidateQueryRequired(),
                "The value of '" + "missingMemberValidateQueryRequired" + "' is '" 
                + missingMemberValidateQueryRequired + "'.",
                trace);        
        
        // True only when capabilities exist, support "queryProviderForMUNs" and the edge mapping
        // requires the query.
        return missingMemberValidateQueryRequired;        

    }
    
}
