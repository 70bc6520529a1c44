/*
 * Plans a member-unique-name (MUN) query as an MDX ancestor query. passesNodeCondition accepts a
 * node only if the parent class's checks pass, the model data source is not SAP BW or Essbase, and
 * the MUN query kind is "physical". apply creates a member response node and gives it one MDX node
 * as its child. That MDX node holds an ancestor query for the referenced member, built with the
 * cube, catalog and hierarchy from the model data source. The member property requested depends on
 * the provider interface string.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.querytemplates.AncestorQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.HashSet;
import java.util.Set;

public class ConvertMAMunQueryToGetLogicalPart extends ConvertMAMunQueryToV5Query {

	/**
     * Converts a MUN query into an ancestor MDX query for the referenced member.
     * @param node The node to be transformed.
     * @param environment The planning environment.
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment ) {

        XQENodeFactory factory = environment.getNodeFactory();
        MAMetadataQuery maMetadataQuery = getMAMetadataQuery( node );

        //get the member collection
        MACollection memberCollection = getMemberCollection( node );

        IModelDataSource dataSource = environment.getMADataSource();
        ICube cube = dataSource.getCube();

        XMAGenerateMemberResponse xMemberResponse = ( XMAGenerateMemberResponse )factory.createXNode( XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE );
        // The response is set up through the inherited initializer before the MDX child is
        // attached at the end of this method.
        initializeMemberResponse( xMemberResponse, environment, maMetadataQuery, memberCollection );       

        MAMetadataItem metadataItem = maMetadataQuery.getReferencedMetaItem();
        // The cast relies on the factory returning an AncestorQuery for the name "AncestorQuery".
        AncestorQuery ancestorQuery = (AncestorQuery)CustomQueryFactory.createCustomQuery( "AncestorQuery", cube );
        
        IHierarchy hierarchy = metadataItem.getHierarchy();

        String memberExternalName = UniqueNameGenerator.createMemberExternalName( hierarchy, metadataItem.getMemberUniqueName() );
        // The set holds exactly one entry: the external name built from the hierarchy and the
        // member's unique name.
        Set<String> ancestorNames = new HashSet<String>();
        ancestorNames.add( memberExternalName );
        ancestorQuery.setMemberNameList( ancestorNames );

        String providerInterface = dataSource.getInterface();

        String hierarchyName = hierarchy.getUniqueName();
        // Only the "PC" interface gets a unicode-escaped hierarchy name; every other provider uses
        // the unique name unchanged. The interface must be non-null, since equals is called on it.
        if (providerInterface.equals("PC"))
        {
            hierarchyName  = StringSubstitutionEngine.unicodeEscapeString(hierarchyName);
        } 
        ancestorQuery.setHierarchyName( hierarchyName );
        ancestorQuery.setDimensionProperties( getDimensionProperties( providerInterface ) );

        XMdx xMdxNode = ( XMdx )factory.createXNode( XNodeTypeEnum.XMDX );
        String packageDataSourceName = environment.getDataSourceName();
        // The executable data source is looked up by the environment's data source name rather
        // than taken from the model data source.
        IDataSource ds = environment.getExecutionEnvironment().getDataSource(packageDataSourceName);
        xMdxNode.setDataSource( ds );
        // Catalog is optional; when it is absent, the MDX node gets no catalog.
        if (dataSource.getCatalog() != null) {
            xMdxNode.setCatalog( dataSource.getCatalog().getUniqueName());
        }    
        xMdxNode.setCube( cube.getName() );
        xMdxNode.setMDXQuery( ancestorQuery );
        xMemberResponse.addChild( xMdxNode );
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ) {

        if (!super.passesNodeCondition( node, environment )) {
            return false;
        }

        XQETrace trace = environment.getTrace();
        IModelDataSource queryDataSource = environment.getMADataSource();

        // A null model data source skips this rejection, and the node is then judged only by its
        // MUN query kind.
        if (null != queryDataSource && (DataSourceTypeEnum.isSAPBW(queryDataSource.getInterface()) || 
                                        DataSourceTypeEnum.isEssbase(queryDataSource.getInterface())))
        {                    //for data providers like BW or EssBase, use metadata query  rather than MDX query
            traceNodeCondition( false, "The data provider uses a metadata query rather than MDX to get members.", trace );
            return false;
        }

        // Any MUN query kind other than "physical" rejects the node; the kind must be non-null
        // because equals is called on it.
        if (!getMAMetadataQuery( node ).getMunQuery().equals( "physical" ))  {
            traceNodeCondition( false, "The MUN query does not need to get the logical part of the MUN.", trace );
            return false;
        }

        traceNodeCondition( true, "The MUN query needs to get the logical part of the MUN.", trace );
        return true;
    }

    /**
     * Adds exactly one member property, chosen by provider: "PC" gives PPDS_KEY, "TM" or a
     * Microsoft interface gives MEMBER_KEY, and any other value gives MEMBER_UNIQUE_NAME.
     */
    private MDXDimensionProperties getDimensionProperties( String provider ) {

        MDXDimensionProperties properties = new MDXDimensionProperties();

        if (provider.equals( "PC" )) { 
            properties.addMemberProperty( "PPDS_KEY" );
        }
        else if (provider.equals( "TM" ) || DataSourceTypeEnum.isMicrosoft( provider )) {
            properties.addMemberProperty( "MEMBER_KEY" );
        }
        else {
            properties.addMemberProperty( "MEMBER_UNIQUE_NAME" );
        }

        return properties;
    }

}
