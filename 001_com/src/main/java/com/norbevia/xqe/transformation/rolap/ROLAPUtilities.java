package com.norbevia.xqe.transformation.rolap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Locale;

/**
 * <p>ROLAPUtilities is a class that contains only static methods.</p> 
 *
 */

public final class ROLAPUtilities
{
    /**
     * Data source types are compared with this value ignoring case.
     */
    public static final String ROLAP_DATASOURCE_TYPE = "RO"; //$NON-NLS-1$

    private ROLAPUtilities()
    {
    }

    /**
     * Determines whether the given V5 node is associated with a ROLAP query.
     */
    public static boolean isQueryROLAP(IXQEQueryNode queryNode)
    {
        // For a V5 query node the query itself is the root, an XMdxLocal node returns its answer
        // at once, and any other node type looks for an enclosing root.
        IXQEQueryNode root = null;

        // determine if this is being executed from MDX transformation
        switch (queryNode.getType())
        {
            case V5NodeTypeEnum.QUERY: // V5 query
                V5Query v5Query = (V5Query)queryNode;
                root = v5Query;
                break;
            case XNodeTypeEnum.XMDXLOCAL: // XMdxLocal
                XMdxLocal xmdxLocal = (XMdxLocal)queryNode;
                // If data source is null, then we are R$datasouce case.
                // So its ROLAP query.
                return xmdxLocal.getDataSource() == null || xmdxLocal.getDataSource().getType().equalsIgnoreCase(ROLAP_DATASOURCE_TYPE);                
        }

        if (root == null) 
        {
            // look for an enclosing V5 query, RS API dataset or MA request
            V5Query v5Query = (V5Query) queryNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
            RSAPIDataset rsapiDataset = (RSAPIDataset) queryNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            
            if (v5Query != null)
                root = v5Query;
            else if (rsapiDataset != null)
                root = rsapiDataset;
            else 
                // maybe it's an MA request
                root = queryNode.getAncestorOfType(MANodeTypeEnum.MA_REQUEST);
            
            // check if the query is customQuery
            boolean isCustomQuery = false;
            // A custom MDX query may legally have no enclosing root, so the missing root only
            // raises an error when the query is not a custom one.
            if (queryNode.isOfCategory(XNodeTypeEnum.XMDX))
            {
                XMdx xMDXQuery = (XMdx) queryNode;
                isCustomQuery = (xMDXQuery.getMDXQuery() instanceof CustomQuery);                
            }
            
            if ((root == null) && !isCustomQuery)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Neither v5Query, rsapiDataset nor MARequest node were found"); //$NON-NLS-1$
            }
        }
        
        if (root != null)
        {
            // The node's XMdxLocal descendants are only scanned when root has no XMdxLocal
            // ancestor, so a root that sits under an XMdxLocal always yields false.
            XMdxLocal xmdxLocal = (XMdxLocal)root.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
        
            if (xmdxLocal == null) 
            {
                for (IXQEQueryNode node : root.getDescendantsOfType(XNodeTypeEnum.XMDXLOCAL, true))
                {
                    xmdxLocal = (XMdxLocal)node;
                    // If data source is null, then we are R$datasouce case. So its ROLAP query.
                    if (xmdxLocal.getDataSource() == null || xmdxLocal.getDataSource().getType().equalsIgnoreCase(ROLAP_DATASOURCE_TYPE)) 
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the query is a virtual cube query, based on the first cube of the metadata connection.
     */
    public static boolean isQueryVirtualCube(PlanningEnvironment environment)
    {
        // With no metadata connection the query is treated as not virtual.
        MetadataConnection mc = environment.getMetadataConnection();
        if (mc == null)
            return false;

        // Only the first cube is consulted, so there must be at least one cube and it must be
        // registered with ROLAPCubeManager.
        String cubeUniqueName = mc.getCubes()[0].getUniqueName();
        ROLAPCube rolapCube = ROLAPCubeManager.getInstance().getCube(cubeUniqueName);
        return rolapCube.isVirtual();
    }

    /**
     * Check whether the given query is ROLAP query
     *
     * @param environment - planning environment
     * @return true if any model data source of the metadata connection is ROLAP
     */
    public static boolean isQueryROLAP(IPlanningEnvironment environment)
    {
        // Returns true as soon as one data source is ROLAP, so a mixed connection counts as ROLAP
        // here.
        MetadataConnection mc = (MetadataConnection) environment.getMetadataConnection();
        if (mc == null)
            return false;
        
        List<IModelDataSource> ds = mc.getModelDataSources();
        for (IModelDataSource datasource:ds)
        {
            if (datasource.isROLAP())
                return true;
        }
        
        return false;
    }

    /**
     * Determines whether the given query is ROLAP query 
     * When the data sources are mixed, the given query must carry bound identifiers. Otherwise,
     * nodes would be empty and method returns false
     * 
     * @param queryNode
     * @param environment
     * @return  true if the query is ROLAP; false otherwise.
     */
    public static boolean isQueryROLAP(IXQEQueryNode queryNode, PlanningEnvironment environment)
    {
        // An empty list makes both counts equal its size of 0, so the method returns true before
        // the DMR check is reached.
        List<IModelDataSource> modelDataSources = environment.getMetadataConnection().getModelDataSources();
        int rolapDataSourceCount = 0;
        int dmrDataSourceCount = 0;
        
        // go through all data sources referred by the query. It may refer to multiple data sources
        // if all of them are ROLAP sources, then we can say the query is ROLAP query
        // so is the case when all of them are relational sources.
        for (IModelDataSource ds:modelDataSources)
        {
            if (ds.isROLAP())
                rolapDataSourceCount++;
            else if (ds.isRelational() && (ds.getCube()) != null) // relational with a cube is DMR
                dmrDataSourceCount ++;
        }
        
        if (rolapDataSourceCount == modelDataSources.size())
            return true;

        if (dmrDataSourceCount == modelDataSources.size())
            return false;
        
        // there is a mix of dmr/ro data sources. 
        // We need to determine data source on a member by member basis
        IXQEQueryNode[] nodes = queryNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        if (nodes == null || nodes.length == 0)
        {
            nodes = queryNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, true);
            if (nodes == null || nodes.length == 0)
                return false;
        }

        for (IXQEQueryNode node : nodes)
        {
            V5BoundMultiPartIdentifier identifier = (V5BoundMultiPartIdentifier) node;
            IMetadata metadata = identifier.getMetadata();
            // A single identifier with ROLAP metadata is enough to make the whole query ROLAP.
            if (metadata != null && MetadataType.isROLAP(metadata))
                return true;
        }

        return false;
    }
    
    /**
     * Returns the locale to use for expressions. If the request environment asks for the design
     * locale, the default locale of the metadata connection is used. Otherwise, or if that locale
     * is missing, the expression locale of the request environment is used.
     * 
     * @param md the metadata, may be null
     */
    public static String getExpressionLocale(Metadata md)
    {
        String locale = null;

        // If Design Locale is selected, use default locale from metadata connection
        IRequestEnvironment reqEnv = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
        // The design locale is used only if metadata with a connection is supplied.
        if (reqEnv.getUseDesignLocaleForExpressions())
        {
            if (md != null && md.getConnection() != null)
                locale = md.getConnection().getDefaultLocaleString(); 
        }

        // Use user's expression locale if locale is not selected or design locale feature is disabled
        if (locale == null || locale.isEmpty())
        {
            Locale expressionLocale = reqEnv.getExpressionLocale();
            locale = LocaleConverter.localeToStr(expressionLocale);
        }

        return locale;
    }

}
