package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.summary.AbstractReplaceSummaryWithMember;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * ReplacePeriodsToDateFunctionWithOptimalSetOfMembers
 * 
 * Replaces a PERIODSTODATE function used inside a summary function of a ROLAP
 * query with the optimal set of members found in the ROLAP cube.
 * 
 * parent - MDXSummaryFunction
 * child[0] - AbstractMDXLevel
 * child[1] - BaseMember
 */
public final class ReplacePeriodsToDateFunctionWithOptimalSetOfMembers extends AbstractReplaceSummaryWithMember
{
	/**
	 * Constructor
	 */
	public ReplacePeriodsToDateFunctionWithOptimalSetOfMembers( )
	{
		mName = "Replace Periodstodate Function With Set of Members.";
		mPassNumbers = new int[]
		{
			41
		};
		mTypes = new int[]
		{
			OLAPNodeTypeEnum.MDX_PERIODSTODATE
		};
	}

	/**
	 * Apply the transformation
	 * 
	 * @param node
	 *            The IXQEQueryNode to be transformed
	 * @param environment
	 *            The PlanningEnvironment (Query)
	 */
	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment )
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory( );
		List<AbstractMDXMember> listAbstractMDXMembers = getOptimalPeriodsToDateMembers( node, environment );

		// The list is built by a second cube lookup here; when the cube no longer gives a set (it
		// was stopped or changed since passesNodeCondition), the node is left as it is.
		if ( listAbstractMDXMembers == null )
		{
			return;
		}
		MDXSet set = MDXBuilder.buildMDXSetExpr( nodeFactory, listAbstractMDXMembers.toArray( new AbstractMDXMember[ 0 ] ) );

		// Passing false to exchangeChildNode keeps the other tree operations in this file
		// consistent; the set takes the PERIODSTODATE node's place under the summary function.
		node.getParent( ).exchangeChildNode( node, set, false );
	}

	/*
	 * Examine the ROLAPCube to see if it can find the optimal set of member
	 * expressions. Returns null when no such set is found.
	 */
	private List<AbstractMDXMember> getOptimalPeriodsToDateMembers( IXQEQueryNode node, PlanningEnvironment environment )
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory( );
		// Child order is fixed by the node layout: the level is child 0 and the anchor member is
		// child 1.
		AbstractMDXLevel level = (AbstractMDXLevel) node.getChild( 0 );
		BaseMember member = (BaseMember) node.getChild( 1 );

		// get ROLAPCube
		MDXHierInfo hierInfo = level.getHierarchyInfo( );
		// Only the first projected hierarchy is used, both to find the cube and to rebuild the
		// levels of the returned members.
		IHierarchy hierarchy = hierInfo.getProjectedHierarchy( 0 );

		// Stays null unless the cube, reservation, hierarchy, level and member are all found;
		// callers treat null as "no replacement".
		List<AbstractMDXMember> listAbstractMDXMembers = null;
		String cubeUniqueName = hierarchy.getDimension( ).getCube( ).getUniqueName( );

		ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance( );
		ROLAPCube rolapCube = cubeManager.getCube( cubeUniqueName );
		if ( rolapCube != null )
		{
			// Reserve the rolapCube.
			// The reservation is null if the cube could not be reserved,
			// and it MUST be released once done.
			ROLAPCubeReservation reservation = rolapCube.reserve( );
			// Every path inside this block reaches unreserve, so the rule of releasing the
			// reservation holds as long as nothing in between throws.
			if ( reservation != null )
			{
				// The ROLAP hierarchy is looked up by the plain name of the query hierarchy, and
				// its levels by unique name.
				IROLAPHierarchy rolapHier = (IROLAPHierarchy) rolapCube.getHierarchy( hierarchy.getName( ) );
				if ( rolapHier != null )
				{
					ILevel rolapLevel = rolapHier.getLevel( level.getLevel( ).getUniqueName( ) );
					ILevel rolapMemberLevel = rolapHier.getLevel( member.getLevel( ).getUniqueName( ) );
					IMember rolapMember = null;
					if ( rolapMemberLevel != null )
					{
						rolapMember = rolapMemberLevel.getMember( member.getUniqueName( ) );
					}

					if ( rolapLevel != null && rolapMember != null )
					{
						List<IMember> listRolapMembers = rolapHier.getOptimalPeriodsToDateMembers( rolapLevel, rolapMember );
						// A list is made even when the cube returns no members, so an empty result
						// still counts as found and yields an empty set.
						listAbstractMDXMembers = new ArrayList<AbstractMDXMember>( );
						for (int i = 0; i < listRolapMembers.size( ); i++)
						{
							IMember m = listRolapMembers.get( i );
							// The level is matched by index, so the ROLAP hierarchy and the query
							// hierarchy must share the same level order.
							ILevel l = hierarchy.getLevel( m.getLevel( ).getIndex( ) );
							BaseMember bm = MDXBuilder.buildMDXBaseMemberExpr( nodeFactory, m.getUniqueName( ), l );
							listAbstractMDXMembers.add( bm );
						}
					}
				}
				// release the reservation of the rolapCube.
				rolapCube.unreserve( reservation );
			}
		}
		return listAbstractMDXMembers;
	}

	/**
	 * Is transformation relevant for given query
	 * 
	 * Check if ROLAP query
	 * 
	 * @param node
	 *            The IXQEQueryNode to be transformed.
	 * @param environment
	 *            The PlanningEnvironment (Query).
	 * 
	 * @return boolean - Passes the query condition.
	 */
	@Override
	public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment )
	{
		XQETrace trace = environment.getTrace( );

		/*
		 * Do not replace the PERIODSTODATE function when there is no real ROLAP
		 * connection.
		 */
		if ( !ROLAPUtilities.isQueryROLAP( environment ) )
		{
			String msgStr = "PERIODSTODATE function is not in a ROLAP Query.";
			traceNodeCondition( false, msgStr, trace );
			return false;
		}
		// Return the final query condition
		String msgStr = "PERIODSTODATE function in a ROLAP Query.";
		traceQueryCondition( true, msgStr, trace );
		return true;

	}

	/**
	 * Can transformation be applied for given node
	 * 
	 * Summary function should have additive aggregate types.
	 * 
	 * @param node
	 *            The IXQEQueryNode to be transformed
	 * @param environment
	 *            The PlanningEnvironment (Query)
	 * 
	 * @return boolean - Passes the node condition.
	 */
	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
	{
		XQETrace trace = environment.getTrace( );

		// Do not replace the PERIODSTODATE function when there are no children
		// of type AbstractMDXLevel or BaseMember.

		node.throwOnInvalidChildCategories( );

		// The node must have exactly the level and the member, so that getChild(1) below is in
		// range.
		if ( node.getNumberChildren( ) != 2 )
		{
			// does not contain a member child node.
			String msgStr = "The node does not contain a member child node.";
			traceNodeCondition( false, msgStr, trace );
			return false;
		}
		else if ( node.getChild( 1 ).getType( ) != OLAPNodeTypeEnum.MDX_BASE_MEMBER )
		{
			// child node is not a base member.
			String msgStr = "The node's member child node is not that of a base member.";
			traceNodeCondition( false, msgStr, trace );
			return false;
		}
		else if ( node.getParent( ).getType( ) == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION )
		{
			// Make sure the summary function and calculated member has additive
			// aggregates and is OK to replace.
			MDXSummaryFunction summaryFn = (MDXSummaryFunction) node.getParent( );

			// The summary function's own checks run first, so the costlier cube lookup runs only
			// for additive summaries.
			if ( queryCondition( summaryFn, environment, true ) )
			{
				// Make sure the Summary function is SAFE for the query.
				StringBuilder msgStr = new StringBuilder( );
				if ( nodeCondition( summaryFn, msgStr, true ) )
				{
					//Make sure we can find a good replacement set of members.
					if ( getOptimalPeriodsToDateMembers( node, environment ) != null )
					{
						msgStr = new StringBuilder( "The parent of the node is a summary function with additive aggregate types." );
						traceNodeCondition( true, msgStr.toString( ), trace );
						return true;
					}
					msgStr = new StringBuilder( "Failed to find the replacement set of members." );
					traceNodeCondition( false, msgStr.toString( ), trace );
				}
				else
				{
					traceNodeCondition( false, msgStr.toString( ), trace );
				}
			}
		}
		else
		{
			String msgStr = "The parent of the node is not of summary function.";
			traceNodeCondition( false, msgStr, trace );
		}

		return false;
	}

}
