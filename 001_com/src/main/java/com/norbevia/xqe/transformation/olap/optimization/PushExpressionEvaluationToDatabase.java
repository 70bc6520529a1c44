/*
 * A planning transformation that lets the remote OLAP data source evaluate the
 * TopCount/BottomCount, Head/Tail or Filter set held by a named set definition, for queries run
 * with local processing. passesNodeCondition screens a node against capability flags, operation
 * name, prompts, references, cardinality thresholds and expression shapes, tracing the reason for
 * each rejection. apply builds a standalone sub-query that puts a copy of the set on edge 0 under
 * a copy of the outer FROM clause, and plans it. When the capability "v5.deferNamedSetEvaluation"
 * is not supported, it runs the sub-query at once and replaces the set with the returned members,
 * or with an empty set. Otherwise it swaps in an MDXSetTerminal that carries the planned sub-query
 * and runs nothing now. forceCreateNamedSet is a static check on a set node that uses only the
 * local-processing, remote-OLAP and node-type conditions.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXEmptySet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetTerminal;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.HashSet;
import java.util.List;

/**
 * Registered for planning pass 46 and only for MDX named set definition nodes, so the node passed
 * to apply and passesNodeCondition is a named set definition, which is what the casts in apply
 * rely on.
 */
public class PushExpressionEvaluationToDatabase extends Transformation
{

    /**
     * Compared with the string capability "datasource.levelBasedDatasetCardinality", whose default
     * here is VALUE_FALSE, so a source that does not set it is measured by dimension cardinality.
     */
    public static final String VALUE_TRUE = "true"; //$NON-NLS-1$
    public static final String VALUE_FALSE = "false"; //$NON-NLS-1$

    /**
     * Stored as the ref query property of every sub-query that apply builds.
     */
    public static final String QUERYNAME = "Set operation sub Query";

    public PushExpressionEvaluationToDatabase()
    {
        mName = "Push the evaluation of an expression to the native MDX engine.";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );

        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();


        // Create sub MDX query
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironment( environment.getExecutionEnvironment(), environment );
        IXQENodeFactory nodeFactory = subQueryEnvironment.getNodeFactory();

        long ticks = System.currentTimeMillis();


        // Create sub-query node
        V5QuerySet v5QuerySet = (V5QuerySet) nodeFactory.createNode( V5NodeTypeEnum.QUERYSET );
        v5QuerySet.addToIndex();
        MDXQuery subMdxQuery = (MDXQuery) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_QUERY );
        v5QuerySet.addChild( subMdxQuery );
        subMdxQuery.setRefQueryProperty( QUERYNAME );

        MDXEdge subMdxEdge = (MDXEdge) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_EDGE );
        // Edge 0 with NON EMPTY turned off, together with null suppression turned off below, keeps
        // members whose cells are empty, so the member list matches the set rather than only its
        // non-empty part.
        subMdxEdge.setEdgeID( 0 );
        subMdxEdge.setMDXNonEmptyProperty( false );

        // Copy the TopCount expression into sub query
        AbstractMDXSet subTopCount = null;
        // The set is deep-copied, so the original child stays in the outer tree until
        // exchangeChildNode replaces it.
        IXQEQueryNode topCount = node.getChild( 0 );
        subTopCount = (AbstractMDXSet) nodeFactory.deepCopyNode( topCount );
        subMdxEdge.addChild( subTopCount );
        subMdxQuery.addChild( subMdxEdge );

        // Copy the slicer expression into sub query
        MDXFromCube mdxFrom = mdxQuery.getMDXFrom();
        // The FROM clause is copied so the sub-query is evaluated against the same cube and slicer
        // as the outer query. The copy's variables-read flag is reset to false.
        MDXFromCube subMdxFrom = (MDXFromCube) nodeFactory.deepCopyNode( mdxFrom );
        subMdxFrom.setHaveVariablesBeenRead( false );
        subMdxQuery.addChild( subMdxFrom );

        // Disable local sub MDX query request for this query
        subMdxQuery.disableLocalSubMDXQueryRequest();
        subMdxQuery.setSuppressNulls( Boolean.FALSE );
        subMdxQuery.setforceLocalQueryProcessing( new Boolean( false ) );
        String dataSourceType = mdxQuery.getDataSourceType();

        if ( DataSourceTypeEnum.isTMR( dataSourceType ) ) // TM1: clear the no-member flag on default members
        {
            int[] type2 = { OLAPNodeTypeEnum.MDX_DEFAULTMEMBER };
            // The search covers the whole sub-query, so default members from both the copied set
            // and the copied FROM clause are changed.
            IXQEQueryNode[] referenceNodes2 = subMdxQuery.getDescendantsOfTypes( type2, false );
            for ( IXQEQueryNode referenceNode2 : referenceNodes2 )
            {
                MDXDefaultMember referenceMember1 = (MDXDefaultMember) referenceNode2;
                if ( referenceMember1.getPropertyIsNoMember() )
                {
                    referenceMember1.setPropertyIsNoMember( false );
                }
            }
        }


        // Debug timings are in milliseconds, and ticks is reset after each stage so that each
        // logged time covers only that stage.
        XQEDebugLog.out.println( "TopCount/Filter Opt-Sub Query MDX: " ); //$NON-NLS-1$
        XQEDebugLog.out.println( subMdxQuery.getMDX() );
        XQEDebugLog.out.println( "TopCount/Filter Opt-Sub Query Create Time:" + ( System.currentTimeMillis() - ticks ) ); //$NON-NLS-1$
        ticks = System.currentTimeMillis();

        // Planning the Sub MDX Query 
        RequestEnvironment subRequestEnvironment = subQueryEnvironment.getRequestEnvironment();
        // Planning turns the one-query query set into a run tree. The code that follows expects
        // exactly one XMdx node in it and raises an internal error for any other count.
        PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance().planQuery( v5QuerySet, subQueryEnvironment );
        XQEDebugLog.out.println( "TopCount/Filter Opt-Sub Query Plan Time:" + ( System.currentTimeMillis() - ticks ) ); //$NON-NLS-1$

        // Fetch planned Query
        IXQEQueryNode[] mdxQueries = plannedQuery.getDescendantsOfType( XNodeTypeEnum.XMDX, true );
        if ( mdxQueries.length != 1 )
        {
            plannedQuery.throwInternalError( "TopCount/Filter Opt-Sub-Query planning resulted in more than 1 query, this is not expected." );
        }

        ticks = System.currentTimeMillis();
        XMdx mdxNode = (XMdx) mdxQueries[0];
        IHybridResultSet result = null;
        // Without deferral the sub-query is run during planning, which is why passesNodeCondition
        // limits this case to execute requests.
        if ( !capabilities.isSupported( "v5.deferNamedSetEvaluation" ) )
        {

            //Execute the Sub MDX Query
            subQueryEnvironment.setPlanningActive( subRequestEnvironment );
            ExecutionEnvironment execEnvironment = subQueryEnvironment.getExecutionEnvironment();
            // The data context is pushed for the execution and popped in finally, so the context
            // stack stays balanced even when execute throws.
            XDataContext dataContext = execEnvironment.pushDataContext();
            try
            {
                result = (IHybridResultSet) mdxNode.execute( dataContext );
            }
            finally
            {
                execEnvironment.popDataContext( dataContext );
            }
            subQueryEnvironment.setPlanningInactive();

            XQEDebugLog.out.println( "Sub Query MDX: " ); //$NON-NLS-1$
            XQEDebugLog.out.println( mdxNode.getMdxText() );
            XQEDebugLog.out.println( "TopCount/Filter Opt-Sub Query Execute Time:" + ( System.currentTimeMillis() - ticks ) ); //$NON-NLS-1$

            ticks = System.currentTimeMillis();
            HashSet<IMember> members = new HashSet<IMember>();


            // From here on the outer factory is used, because the new nodes replace child 0 of the
            // outer named set definition.
            nodeFactory = environment.getNodeFactory();
            AbstractMDXSet resolvedTopCount = (AbstractMDXSet) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );

            XIterator membersIterator = null;
            int count = 0;
            try
            {
                // Expand the member list
                membersIterator = result.getAxisIterator( 0 );
                ITuple aTuple;
                // The axis iterator signals its end by returning null. Each tuple is read only at
                // position 0, which matches the single projected hierarchy required by
                // passesNodeCondition.
                while ( null != ( aTuple = (ITuple) membersIterator.next() ) )
                {
                    count++;
                    IMember aMember = aTuple.getMember( 0 );
                    members.add( aMember );

                    // build the uniqueName for the AST
                    BaseMember member = MDXBuilder.buildMDXBaseMemberExpr( nodeFactory, aMember.getUniqueName(), aMember.getLevel() );
                    member.bind( aMember );
                    resolvedTopCount.addChild( member );
                }

                // replace TOPCOUNT with the resolved MDX
                IXQEQueryNode child = node.getChild( 0 );
                // For example, a TopCount that returns 5 members is replaced by an MDX set of
                // those 5 members in the order the iterator gave them. With 0 members the else
                // branch is used.
                if ( count > 0 )
                {
                    node.exchangeChildNode( child, resolvedTopCount, false );
                }
                else
                {
                    // No members were returned: replace with an empty set on the projected hierarchy.
                    CogMDXEmptySet emptyTopCount = (CogMDXEmptySet) nodeFactory.createNode( OLAPNodeTypeEnum.COGMDX_EMPTYSET );
                    // The empty set is typed on the first projected hierarchy of the named set, so
                    // the replacement still names a hierarchy although it has no members.
                    List<IHierarchy> hierarchies = ( (MDXNamedSetDefinition) node ).getHierarchyInfo().getProjectedHierarchies();

                    BaseHierarchy hier = MDXBuilder.buildMDXBaseHierarchyExpr( nodeFactory, hierarchies.get( 0 ) );
                    emptyTopCount.addChild( hier );
                    node.exchangeChildNode( child, emptyTopCount, false );


                }

            }
            finally
            {
                // The iterator and the result set are released in finally, even if building the
                // replacement throws. The result is non-null here because execute has already
                // returned.
                if ( membersIterator != null )
                {
                    membersIterator.release();
                }
                result.release();
            }

            XQEDebugLog.out.println( "TopCount/Filter Opt-Expand Member List Time:" + ( System.currentTimeMillis() - ticks ) ); //$NON-NLS-1$
        }
        else
        {
            XQEDebugLog.out.println( "Deferring named set evaluation for topcount and filterset optimization" );
            nodeFactory = environment.getNodeFactory();
            // The terminal set receives the original child, the named set's unique name, the
            // planned XMdx node and the sub environment. It holds them in place of member values,
            // and no query is executed in this branch.
            MDXSetTerminal set = (MDXSetTerminal) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET_TERMINAL );
            set.setPropertyValues( (AbstractMDXNode) node.getChild( 0 ), ( (MDXNamedSetDefinition) node ).getUniqueName(), mdxNode, subQueryEnvironment );
            node.exchangeChildNode( node.getChild( 0 ), set, false );
        }
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();

        // Only apply this to LOLAPs
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        if ( mdxQuery == null )
        {
            traceNodeCondition( false, "The target node is not a descendant of an MDXQuery node.", trace ); //$NON-NLS-1$
            return false;
        }

        // Both conditions are required: the query must use local processing and must target a
        // remote OLAP data source.
        if ( !mdxQuery.getUseLocalQueryProcessing() || !mdxQuery.isRemoteDatasourceOLAP() )
        {
            traceNodeCondition( false, "The MDXQuery is NOT against LOLAP. ", trace ); //$NON-NLS-1$
            return false;
        }



        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();

        // Immediate execution is only allowed for the operation names "execute" and
        // "executeDetailQuery". A null operation name is not rejected.
        if ( !capabilities.isSupported( "v5.deferNamedSetEvaluation" ) )
        {
            // Check if only executeQuery is issued to Local Cube
            RequestEnvironment regEnvironment = environment.getRequestEnvironment();
            String requestName = regEnvironment.getOperationName();
            if ( null != requestName && !requestName.equals( "execute" ) && !requestName.equals( "executeDetailQuery" ) )
            {
                traceNodeCondition( false, "The query is not received as an Execution request.", trace ); //$NON-NLS-1$
                return false;
            }

        }
        // Child 0 is read only after this check of the named set's child categories.
        node.throwOnInvalidChildCategories();

        // Get the type of the inner set
        IXQEQueryNode child = node.getChild( 0 );

        // Check for TOPCOUNT(MEMBERSET(xxx)) and FILTERSET(MEMBERSET(xxx))
        if ( ( capabilities.isSupported( "v5.enableTopCountFunctionsOptimization" ) &&

            ( ( child.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION ) || ( child.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION ) ) ) ||
            ( capabilities.isSupported( "v5.enableFilterSetOptimization" ) && ( child.getType() == OLAPNodeTypeEnum.MDX_FILTER ) ) )
        {



            //Do not optimize if prompts present
            int[] promptType = { OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE
                               , OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE
                               , OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER
                               , OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE
                               , OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE };

            // Prompts are searched in the whole MDX query, not just in the set, so one parameter
            // anywhere in the query disables the optimization.
            IXQEQueryNode[] prompts = mdxQuery.getDescendantsOfTypes( promptType, false );
            if ( prompts.length > 0 )
            {
                traceNodeCondition( false, "The MDXQuery contains prompts ", trace ); //$NON-NLS-1$
                return false;
            }

            if ( ( child.getType() != OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION ) && ( child.getType() != OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION ) && ( child.getType() != OLAPNodeTypeEnum.MDX_FILTER ) )
            {
                traceNodeCondition( false, "The Top Count/Filter expression is not found", trace ); //$NON-NLS-1$
                return false;
            }

            child.throwOnInvalidChildCategories();

            //get DBMS type
            String dataSourceType = mdxQuery.getDataSourceType();
            // Check for set definitions, set aliases  because we don't 
            // have the set definitions so can't evaluate. Also calc members are imbeded in this since they 
            // might be sets.
            int[] refType = { OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE
                            , OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                            , OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE
                            , OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION
                            , OLAPNodeTypeEnum.MDX_BASE_SET };
            // Any such reference under the set rejects it, because the sub-query carries only the
            // copied set and FROM clause and none of the definitions these nodes would need.
            IXQEQueryNode[] refs = child.getDescendantsOfTypes( refType, false );
            if ( refs.length > 0 )
            {
                traceNodeCondition( false, "The TopCount/Filter expressions contains a reference to a named set, calculated member or a set alias ", trace ); //$NON-NLS-1$
                return false;
            }

            // Consider the Top/Bottom/Head/Tail/Filter expression
            List<IXQEQueryNode> valueExpressionNodes = child.getChild( 0 ).getDescendantsOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, false, OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT );
            if ( !valueExpressionNodes.isEmpty() )
            {
                traceNodeCondition( false, "The Top/Bottom/Head/Tail/Filter expressions contains a value expression.", trace ); //$NON-NLS-1$
                return false;
            }

            // Check if the dataset exceeds target threshold or not

            int cardinality = 0;
            AbstractMDXNode mdxNode = (AbstractMDXNode) child.getChild( 0 );
            MDXLevelInfo levelInfo = mdxNode.getLevelInfo();
            MDXHierInfo hierInfo = levelInfo.getHierarchyInfo();

            // make sure that only one hierarchy is projected
            List<IHierarchy> hierarchies = hierInfo.getProjectedHierarchies();
            // The member list that apply builds reads only the first member of each tuple, so
            // datasets that project more than one hierarchy are refused.
            int numProjectedHierarchies = hierInfo.getNumProjectedHierarchies();
            if ( numProjectedHierarchies != 1 )
            {
                traceNodeCondition( false, "There is more than one projected hierarchies in the dataset", trace ); //$NON-NLS-1$
                return false;
            }

            ILevel level = levelInfo.getLowestProjectedLevel( hierarchies.get( 0 ) );
            // For example, with a datasetSize threshold of 1000, a level or dimension of 800
            // members is rejected as too small to be worth the round trip, while one of 5000
            // members continues. The cardinality comes from the lowest projected level only when
            // the capability string is exactly "true".
            if ( ( capabilities.getStringValue( "datasource.levelBasedDatasetCardinality", VALUE_FALSE ) ).equals( VALUE_TRUE ) )
            {
                cardinality = level.getCardinality();
            }
            else
            {
                IDimension iDimension = level.getDimension();
                cardinality = iDimension.getCardinality();
            }
            if ( cardinality < capabilities.getIntegerValue( "v5.topCountFunctionsOptimization.datasetSize" ) )
            {
                traceNodeCondition( false, "The cardinality of the set does not exceed the configurable threshold", trace ); //$NON-NLS-1$
                return false;
            }


            // With a single child there is no count operand. A Head or Tail of that form is
            // accepted, and every other type with fewer than two children is rejected.
            if ( child.getNumberChildren() < 2 )// It is a head or tail expression.
            {
                if ( child.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION )
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            // else : need to evaluate if the TopCount or projected tuple is quite small to get the required optimization advantage

            // Since the constant's value is an Object, we need to cast it to an integer
            // before we can compare it

            // Condition 1: Check for TOPCOUNT(Dataset , Value)
            //          or TOPCOUNT( Dataset , Value, ScalarExpression)
            if ( ( ( child.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT )
                && ( ( MDXNumericConstant ) child.getChild( 1 ) ).getConstantValue() instanceof Integer ) )
            {
                int topnumber = ( Integer ) ( (MDXNumericConstant) child.getChild( 1 ) ).getConstantValue();
                // For example, with projectedSetSize 50, TopCount(set, 10) passes this check and
                // TopCount(set, 100) is rejected.
                if ( topnumber > capabilities.getIntegerValue( "v5.topCountFunctionsOptimization.projectedSetSize" ) )
                {
                    traceNodeCondition( false, "The cardinality of the projected set exceeds the configurable threshold", trace ); //$NON-NLS-1$
                    return false;
                }
                // if it is Head or Tail then we can bail out here
                if ( child.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION )
                {
                    return true;
                }

                // A TopCount/BottomCount also needs a third child that is a value node whose first
                // child is a tuple projecting only explicit members. Otherwise the code continues
                // to the filter test, which does not match, and returns false.
                if ( ( child.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION )
                    && ( child.getNumberChildren() > 2 ) && ( child.getChild( 2 ).getType() == OLAPNodeTypeEnum.MDX_VALUE )
                    && ( (AbstractMDXTuple) child.getChild( 2 ).getChild( 0 ) ).projectsOnlyExplicitMembers( null ) )
                {
                    return true;
                }

            }
            if ( child.getType() == OLAPNodeTypeEnum.MDX_FILTER )
            {
                IXQEQueryNode logicalExpressionNode = child.getChild( 1 );
                // A single comparison is checked directly. AND/OR conditions are accepted only for
                // TM1 sources, and then only if every operand is itself a supported comparison.
                // Any other condition type is rejected.
                if ( logicalExpressionNode.getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR )
                {
                    if ( !isSupportedFilterExpression( logicalExpressionNode, child, dataSourceType, trace ) )
                    {
                        return false;
                    }
                }
                else if ( DataSourceTypeEnum.isTMR( dataSourceType ) && ( logicalExpressionNode.getType() == OLAPNodeTypeEnum.MDX_AND || logicalExpressionNode.getType() == OLAPNodeTypeEnum.MDX_OR ) )
                {
                    for ( IXQEQueryNode operand : logicalExpressionNode.getChildren() )
                    {
                        if ( !isSupportedFilterExpression( operand, child, dataSourceType, trace ) )
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    return false;
                }

                return true;

            }


            return false;
        }

        traceNodeCondition( false, "The TopCount/Filter optimization is disabled", trace ); //$NON-NLS-1$
        return false;
    }

    /**
     * Static check for a set function node that uses only the local-processing, remote-OLAP and
     * node-type conditions, without the capability, cardinality or shape checks of
     * passesNodeCondition. The node must have an MDXQuery ancestor, because the result of the
     * lookup is dereferenced without a null check.
     */
    public static boolean forceCreateNamedSet( IXQEQueryNode node )
    {
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );

        if ( mdxQuery.getUseLocalQueryProcessing() && mdxQuery.isRemoteDatasourceOLAP() &&
            ( ( node.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION ) || ( node.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION ) || ( node.getType() == OLAPNodeTypeEnum.MDX_FILTER ) ) )
        {
            return true;
        }

        return false;


    }


    /**
     * Accepts only binary comparison nodes. The accepted shapes are a value against a numeric
     * constant in either order, and for TM1 sources a properties node against a string constant.
     * For any of these shapes, a string value expression anywhere in the whole filter node still
     * rejects the filter.
     */
    private boolean isSupportedFilterExpression( IXQEQueryNode node, IXQEQueryNode filterNode, String dataSourceType, XQETrace trace )
    {
        // Supported conditions:
        // SetExpr = ValueExpr, ValueExpr = SetExpr
        // SetExpr <> NomemeberExpr (TM1 only)
        if ( node.getType() != OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR )
        {
            return false;
        }

        if ( node.getChildren().length != 2 )
        {
            return false;
        }

        if ( ( ( ( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_VALUE )
            && ( node.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT ) )
            || ( ( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT )
            && ( node.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_VALUE ) ) ) ||

            ( DataSourceTypeEnum.isTMR( dataSourceType ) && ( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES )
            && ( node.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT ) ) )
        {
            int[] strType = { OLAPNodeTypeEnum.ABSTRACT_MDX_STRING_VALUE_EXPRESSION };
            // The search covers the whole filter node, including the dataset operand, not just the
            // comparison being checked.
            IXQEQueryNode[] strs = filterNode.getDescendantsOfTypes( strType, false );
            if ( strs.length > 0 )
            {
                traceNodeCondition( false, "The Filter set contains string operand", trace ); //$NON-NLS-1$
                return false;
            }
            traceNodeCondition( true, "The Filter set can be pushed to the DB.", trace );
            return true;
        }
        return false;

    }


}
