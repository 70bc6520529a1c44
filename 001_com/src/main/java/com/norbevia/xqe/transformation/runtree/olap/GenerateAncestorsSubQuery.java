/*
 * Attaches an ancestor-lookup subquery to an OLAP edge-mapping run-tree node. passesNodeCondition
 * accepts an edge mapping that says it needs an ancestors query, unless its cube is DMR or ROLAP.
 * apply builds a new XMdx or XMdxLocal node and borrows the data source and catalog from an
 * existing MDX node under the edge mapping. It then gives the new node an AncestorQuery from
 * CustomQueryFactory and stores it on the edge mapping with setAncestorQuery. Depending on data
 * source type strings, the query may also get an alias table, escaping turned off and
 * database-only processing.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XDimensionalStoreReference;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.querytemplates.AncestorQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.tm1.SetTM1AliasTableMap;

public final class GenerateAncestorsSubQuery extends Transformation
{
         
    /**
     * Constructor.
     */
    public GenerateAncestorsSubQuery()
    {
        mName = "Generate the ancestors' subquery node for the decoration of ragged compensation.";
        // Runs in pass zero on XOLAPEDGEMAPPING nodes, the same target as
        // GenerateMissingMemberValidateSubQuery.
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
        XMdx ancestorQueryXMDX = null;
        
        // A local MDX node is created when the cube's model data source interface is a local query
        // provider. XMdxLocal nodes are also handled through the XMdx type throughout this method.
        if (XOLAPEdgeMapping.isLolapQueryProviders(cube.getModelDataSource().getInterface()))
        {
            ancestorQueryXMDX = (XMdx) nodeFactory.createXNode(XNodeTypeEnum.XMDXLOCAL);
        }
        else
        {
            ancestorQueryXMDX = (XMdx) nodeFactory.createXNode(XNodeTypeEnum.XMDX);
        }
                           
        // Cell-mapping nodes are searched too. The loop never picks one, but one can still be the
        // default at xNodes[0].
        int[] types = {XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL, XNodeTypeEnum.XCELLMAPPING, XNodeTypeEnum.XDIMENSIONALSTOREREF};
        IXQEQueryNode[] xNodes = xEdgeMappingNode.getDescendantsOfTypes(types, false);
        if (xNodes.length==0)
        {
            // Everything below indexes xNodes[0], so the edge mapping must have at least one of
            // these descendants.
            xEdgeMappingNode.throwInternalError("xNodes.length == 0");
        }
        
        // The first descendant is the fallback. If xNodes is [XCELLMAPPING, XMDX whose query is a
        // CustomQuery], the loop never breaks, and xMdxNode stays the cell mapping. Neither branch
        // at the data source step then runs, so the new node gets no data source, catalog or cube.
        IXQEQueryNode xMdxNode = xNodes[0];
        int[] xmdxTypes = {XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL};  
        for( IXQEQueryNode xNode : xNodes)
        {
        	IXQEQueryNode aNode = xNode;
        	// A dimensional store reference is followed to its referenced store, and that store's
        	// first XMDX or XMDXLOCAL descendant is used. The store must have one, since index
        	// zero is read.
        	if(aNode.getType() == XNodeTypeEnum.XDIMENSIONALSTOREREF){
        		IXQEQueryNode[] xmdxNodes = 
        			((XDimensionalStoreReference)aNode).getReferencedDimStore().getDescendantsOfTypes(xmdxTypes, false);
        		aNode = xmdxNodes[0];
        	}
        	if(aNode.getType() == XNodeTypeEnum.XMDX){
        		// The first MDX or local MDX node whose query is not a CustomQuery supplies the
        		// connection details, and the search stops there.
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
        // The alias stays null unless the chosen node's query reports the data source type "TM" or
        // "TMR".
        IAlias alias = null;
        if(xMdxNode.getType() == XNodeTypeEnum.XMDX){
            XMdx xMdx = (XMdx)xMdxNode;
            ancestorQueryXMDX.setDataSource(xMdx.getDataSource());
            ancestorQueryXMDX.setCatalog(xMdx.getCatalog());
            // The cube name always comes from the edge mapping's cube, not from the node whose
            // details are copied.
            ancestorQueryXMDX.setCube(cube.getName());
            if (xMdx.getMDXQuery().getDataSourceType().equals("TM") || 
            		xMdx.getMDXQuery().getDataSourceType().equals("TMR") ){
               	alias = (IAlias) xMdx.getMDXQuery().getMDXFrom().getAlias();
            }
        }
        else if(xMdxNode.getType() == XNodeTypeEnum.XMDXLOCAL){
        	XMdxLocal xMdxLocal = (XMdxLocal)xMdxNode;
        	ancestorQueryXMDX.setDataSource(xMdxLocal.getDataSource());
        	ancestorQueryXMDX.setCatalog(xMdxLocal.getCatalog());
        	ancestorQueryXMDX.setCube(cube.getName());
            if (xMdxLocal.getMDXQuery().getDataSourceType().equals("TM") || 
            		xMdxLocal.getMDXQuery().getDataSourceType().equals("TMR") ){
               	alias = (IAlias) xMdxLocal.getMDXQuery().getMDXFrom().getAlias();
            }
        }
        
        // The factory is keyed by the string "AncestorQuery". The cast requires it to return an
        // AncestorQuery for that key.
        AncestorQuery ancestoryQuery = (AncestorQuery) CustomQueryFactory.createCustomQuery("AncestorQuery", cube);  
        if (alias != null)
        {
        	// The alias table is built from the alias found on the borrowed query's MDX FROM
        	// clause.
        	ancestoryQuery.setAliasTable(SetTM1AliasTableMap.generateAliasTable(environment, alias));
        }
        
        // This check uses the edge mapping's data source interface. It is independent of the query
        // source-type strings checked above.
        String dataSourceType = xEdgeMappingNode.getDataSource().getInterface(); 
        if(DataSourceTypeEnum.isTM1(dataSourceType) || 
                dataSourceType.equals("TMR") )
        {
            ancestoryQuery.setEscapeParameters(false);           
            boolean bDataBaseOnly=false;
            // A missing XQE configuration leaves the flag false, and a missing property also
            // defaults to false.
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            if(config != null)
            {
                bDataBaseOnly = config.getBooleanProperty("ForceDatabaseOnlyForPA",false);
            }
            
            // Database-only applies if either the configuration forces it or the current
            // multi-request context already processes database only. Otherwise the query keeps its
            // own default.
            bDataBaseOnly = bDataBaseOnly || environment.getMultiRequestContext().getRequestProcessing() == MultiRequestContext.RequestProcessing.DATABASEONLY;
            
            if(bDataBaseOnly)
            {
                ancestoryQuery.setRequestProcessing(MultiRequestContext.RequestProcessing.DATABASEONLY);
            }
        }

        ancestorQueryXMDX.setMDXQuery(ancestoryQuery);
                     
        // Insert AncestorQuery node
        xEdgeMappingNode.setAncestorQuery(ancestorQueryXMDX);

        // Flags the tree as modified after the new node is stored on the edge mapping.
        environment.setTreeHasBeenModified();
    }
       
    /**
     * If the XOLAPEdgeMapping node requires an additional ancestors query, then an
     * XMdx run tree node containing an AncestorQuery object will be generated.
     * DMR and ROLAP cubes never require an ancestors query.
     *  
     * @param node the XOLAPEdgeMapping node for which the transformation 
     *  is going to be applied.
     * @param environment the environment state data.
     * @return true if node satisfies the condition, false otherwise.
     */
	public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        // Get the trace object from the environment.
        XQETrace trace = environment.getTrace();
        
        XOLAPEdgeMapping xEdgeMappingNode = (XOLAPEdgeMapping) node;
 
        // The edge mapping's own flag decides the result, except for the cube-type veto below.
        boolean isAncestorsQueryRequired = xEdgeMappingNode.isAncestorsQueryRequired();
        
        if(isAncestorsQueryRequired)     	
        {
        	// get the cube
	        ICube cube = xEdgeMappingNode.getCube();
	        // DMR and ROLAP cubes return false even when the flag is true, and the trace names the
	        // reason.
	        if ((cube.getType()== ICube.CubeTypeEnum.DMR) || (cube.getType()== ICube.CubeTypeEnum.ROLAP)){
	        	// DMR/ROLAP never need to do this
	        	traceNodeCondition(false,
	                    "DMR/ROLAP queries never require ancestor queries."
	                    ,trace);       

	 	       return false;	       
	        }
        }

        // Reached when the flag is false, or when it is true for any other cube type. The trace
        // records the flag's value.
        traceNodeCondition(isAncestorsQueryRequired,
                "The value of '" + "ancestorsQueryRequired" + "' is '" + isAncestorsQueryRequired + "'.",
                trace);        
        
        return isAncestorsQueryRequired;       
    }   
    
   
}
