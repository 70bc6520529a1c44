/*
 * Replaces a bound reference to an Essbase cube named set with an inline set function that lists
 * the set's members. passesNodeCondition accepts only bound identifiers whose metadata is a
 * calculation of type "namedSet" with a dimension whose cube's data source interface is Essbase.
 * apply then asks the "EB" OLAP metadata provider for the set's members, restricted by catalog,
 * cube and set name, and builds one member node per returned record. Finally it exchanges the
 * original identifier for the new set. For a parent-child hierarchy whose member level cannot be
 * found by unique name, a single-member sub-query is planned and run to learn the level.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.List;

public class ExpandEssbaseNamedSetMultiPartIdentifier extends EssbaseTransformation {
	public ExpandEssbaseNamedSetMultiPartIdentifier() {
		mName = "Expand Essbase NamedSet to a list of members.";
        mPassNumbers = new int[] { 26 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment ) {
	    // iterate over the members in the list and create a set
		
		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( "EB" );
		// Use the metadata provider for getting the member list instead of calling
		// the member property getter for each member.
		ICube cube = ((INamedSet)((V5BoundModelIdentifier)node).getMetadata()).getDimension().getCube();
		IModelDataSource cubeDataSource = cube.getModelDataSource();
		ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
		MetadataQueryArguments mdQueryArgs =
			MetadataQueryArguments.buildArguments( execEnv.getOrAddDataSource( cube ),
		                                          execEnv, cubeDataSource.getConnection().getExpressionLocale() );
		// A single metadata provider serves the whole lookup and is released as soon as the member
		// list is fetched; the records are used only after that.
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider( mdQueryArgs );
		MetadataRestriction restrictions = new MetadataRestriction();
		restrictions.add(RestrictionType.CATALOG, cube.getModelDataSource().getCatalog().getUniqueName());
		restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
		String[] nameParts = ((V5BoundModelIdentifier)node).getNameParts();
		// The set name is always the last name part; for parts {"A","B","C"} index length-1 = 2
		// selects "C".
		restrictions.add( RestrictionType.SET, nameParts[nameParts.length-1] ); // set name
		List<MemberRecord> records = metadataProvider.getNamedSetMembers( restrictions );
		metadataProvider.release();
		XQENodeFactory factory = environment.getNodeFactory();
		V5SetFunction set = (V5SetFunction)factory.createNode( V5ExpNodeTypeEnum.V5_EXP_SET_FCN );  // create a new set which will be the replacement.
		// Declared outside the loop, so its value carries across records; the measures branch
		// reassigns it only when a level index equals the record's level number.
		ILevel level = null;
		for ( MemberRecord record : records ) {  
			IDimension dimension = cube.getDimension( record.getDimensionUniqueName() );
			IHierarchy hierarchy = dimension.getHierarchy( record.getHierarchyUniqueName() );
			String externalMUN = record.getUniqueName();
			V5BoundToMetadata munNode;  // we will want this to be either V5BoundModelIdentifier or V5BoundMemberUniqueName.
			
			// Measures are bound as model identifiers holding the IMember itself. The member is
			// found by scanning its level's members for the record's unique name, and an
			// InternalError is thrown if none matches.
			if ( dimension.isMeasuresDimension() ) {			
				List<ILevel> levels = hierarchy.getLevels();
				for ( ILevel mlevel : levels ) {
					if (mlevel.getIndex() == record.getLevelNumber()) {
						level = mlevel;
						break;
					}		
				}									
				IMember measure = null;				
				for ( IMember member : level.getMembers() ) {
					if ( member.getUniqueName().equals( externalMUN ) ) {
						measure = member;
						break;
					}
				}
				if ( measure == null ) {
					throw new InternalError("Error expanding Named Set. Cannot map MUN to measure.");
				}
				munNode = (V5BoundModelIdentifier)factory.createNode( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER );
				munNode.setMetadata( measure );
			}
			else {
				// Other dimensions are bound by external member unique name, with the level
				// resolved from the record's level unique name.
				level = hierarchy.getLevel( record.getLevelUniqueName() );
				munNode = (V5BoundMemberUniqueName)factory.createNode( V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME );
				((V5BoundMemberUniqueName)munNode).setExternalMemberUniqueName( externalMUN );
				// When the name lookup finds no level and the hierarchy is parent-child, the level
				// is taken from a secondary query; otherwise a null level is stored as is.
				if ( level == null && hierarchy.isParentChild() ) {
					level = (ILevel)getLevelViaSecondaryV5Query((V5BoundMemberUniqueName)munNode, environment, hierarchy );
				}
				((V5BoundMemberUniqueName)munNode).setLevel( level );
			}
			
			set.addChild( munNode );
	    }
	    node.exchange( set );                     // Replace the named set with the inline set of members.
	}

    /**
     * Plans and executes a single-member V5 sub-query for the member and returns the hierarchy
     * level whose index matches the fetched member's level. The node's level is set to level 0 so
     * the sub-query can be built, and it stays that way until the caller overwrites it.
     */
    static IMetadata getLevelViaSecondaryV5Query( V5BoundMemberUniqueName munNode, PlanningEnvironment environment, IHierarchy hierarchy) {
        IMetadata metaData = null;
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironment( environment.getExecutionEnvironment(), environment );        
        //MUN node we have been given does not have a level. Since we need the member metadata anyway,
        // just use the first level.
        ILevel tempLevel = hierarchy.getLevel(0);
		munNode.setLevel( tempLevel );
        V5QuerySet v5QuerySet = V5SubQueryBuilder.createSingleMemberQuery( munNode, subQueryEnvironment );   
        PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance().planQuery( v5QuerySet, subQueryEnvironment );
        ExecutionEnvironment execEnv = subQueryEnvironment.getExecutionEnvironment();               
        // The pushed data context is popped and the result set released in finally blocks, so both
        // happen even if execution or member extraction throws.
        XDataContext dataContext = execEnv.pushDataContext();
        IMember theMember;
        try {                       
            IHybridResultSet hybridResultSet = V5SubQueryBuilder.executeSubQuery( dataContext, plannedQuery);
            try {
                theMember = V5SubQueryBuilder.getMemberFromSubQuery( hybridResultSet );
            } finally{
                hybridResultSet.release();
            }
        } finally {
            execEnv.popDataContext( dataContext );
        }
        ILevel memberLevel = theMember.getLevel();
        // The level is looked up by index in the caller's hierarchy instead of returning the
        // fetched member's own level object.
        metaData = hierarchy.getLevel( memberLevel.getIndex() );
        return metaData;
    }	
	
	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ) {
		XQETrace trace = environment.getTrace();
		boolean status = false;

        IMetadata metaData = ((V5BoundModelIdentifier)node).getMetadata();
        if ( metaData == null ) {
        	traceNodeCondition( false, "Unable to replace bound object which is null.", trace);
        	return false;
        }
        // Status becomes true only when every check passes: a calculation, of type "namedSet",
        // with a non-null dimension, on an Essbase data source.
        if (metaData.getObjectType() == MetadataType.CALCULATION) {
            String calcType = ((ICalculation)metaData).getCalcType();
            if (calcType.equals("namedSet")){
            	if(((INamedSet)metaData).getDimension() != null) {
            		ICube cube = ((INamedSet)metaData).getDimension().getCube();
                	String providerCode = cube.getModelDataSource().getInterface();
                	if(DataSourceTypeEnum.isEssbase(providerCode)) {
                		status = true;
                	}
            	}
            }
        }
        // Builds either "The node is a cube namedSet." or "The node is not a cube namedSet." for
        // the trace.
        StringBuilder msgStr = new StringBuilder("The node is");
        String description = "a cube namedSet.";
        if (!status) 
        {
            msgStr.append(" ");
            msgStr.append("not");
            msgStr.append(" ");
            msgStr.append(description);
        } 
        else 
        {
           msgStr.append(" ");
           msgStr.append(description);
        }
        traceNodeCondition( status, msgStr.toString(), trace );
        return status;
	}
}
