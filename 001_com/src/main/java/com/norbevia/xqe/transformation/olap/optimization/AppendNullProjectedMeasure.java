package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RemoveEdge;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5.tabstream.TabStreamUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation is applied only when the query has no projected measure.
 * It appends a new MDXEdge node (as child of the MDXQuery node) projecting a
 * single null measure, or a dummy measure for some DMR list queries, and
 * inserts a RemoveEdge node above the query so the extra edge is dropped
 * from the result.
 */
public final class AppendNullProjectedMeasure extends Transformation
{

   public AppendNullProjectedMeasure()
   {
      mName = "Append a new MDXEdge node projecting a single null measure " +
         "when there are no other measures or a count projected.";
      mPassNumbers = new int[]
      {
         46
      };
      mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY,};
   }

   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      MDXEdge mdxEdge = (MDXEdge)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_EDGE );
      node.addChild( mdxEdge );

      MDXEdge[] mdxEdges = ((MDXQuery)node).getEdges();

      // Turn off non-empty and zero suppression on every MDXEdge node.
      for ( int i = 0; i < mdxEdges.length; i++ )
      {
         mdxEdges[i].setMDXNonEmptyProperty( Boolean.FALSE );
         mdxEdges[i].setPowerCubeZeroSuppress( Boolean.FALSE );
      }

      // Build calculated member: '_NULL' = null
      int solveOrder = SolveOrderUtil.getMaxMDXSolveOrder();
      boolean includeSelf = false;
      List<IXQEQueryNode> v = new ArrayList<IXQEQueryNode>();
      MDXQuery mdxQuery = (MDXQuery)node;
      IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant( mdxQuery );
      int[] nodeTypes = new int[]{ OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
      isProjCalcRef.setNodeTypes( nodeTypes );
      // The collected list is not read afterwards; only the traversal runs.
      mdxQuery.getDescendantsForCondition( v, isProjCalcRef, includeSelf);

      // Only mdxEdges[0] may get non-empty turned back on by the DMR path, overriding the loop
      // above for that edge.
      AbstractMDXMember calcRef = createDummyDMRMeasureAvoidCrossJoin( nodeFactory, (MDXQuery)node, mdxEdges[0] );
      if ( calcRef == null )
      {
         // only for reports without any measure
         calcRef = MDXBuilder.buildMDXCalculatedMemberReference( nodeFactory, (MDXQuery)node, ((MDXQuery)node).getMeasuresHierarchy(), "_NULL", (MDXNull)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_NULL ), solveOrder );
      }
      MDXSet mdxSet = MDXBuilder.buildMDXSetExpr( nodeFactory, calcRef );
      mdxEdge.addChild( mdxSet );

      RemoveEdge removeEdge = (RemoveEdge) nodeFactory.createNode( LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE );
      IXQEQueryNode parentDeco = node.getAncestorOfCategory( LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE );
      IXQEQueryNode lowestAncestor = node;
      int[] breakTypes = new int[] { RSAPINodeTypeEnum.DATASET, XNodeTypeEnum.XV5SORT };
      // Climb through decorator ancestors so RemoveEdge sits above the outermost one, stopping
      // early when the next parent is of a break type; with no decorator RemoveEdge goes directly
      // above the query.
      while ( parentDeco != null )
      {
         lowestAncestor = parentDeco;
         if (lowestAncestor.getParent().isOfTypes(breakTypes))
         {
            // stop climbing once the parent is one of the break types
            break;
         }
         parentDeco = lowestAncestor.getAncestorOfCategory( 601007 );
      }
      lowestAncestor.insertParent( removeEdge );
      // The ordinal is read after insertion so RemoveEdge drops exactly the appended edge.
      int edgeOrdinal = ((MDXQuery) node).getEdgeOrdinal( mdxEdge );
      removeEdge.setEdgeOrdinal( edgeOrdinal );

   }

   private static final String TRACE_1 = "There are";
   private static final String TRACE_2 = "some MDXEdge children under the given MDXQuery node.";
   private static final String TRACE_3 = "projected measures.";

   public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment env )
   {
      XQETrace trace = env.getTrace();
      IXQEQueryNode ancestorNode = node.getAncestorOfType( LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW );
      if (ancestorNode != null) {
          V5MasterDetailWindow mdw = (V5MasterDetailWindow) ancestorNode;
          // True only when this window's own id is the master id, meaning this is the master query
          // of the window.
          boolean status = mdw.getMasterDetailWindowNodeIDMaster() == mdw.getId().intValue();
          if (status) {
              traceQueryCondition( false, "The optimization is not required for this master query replaced later one.", trace );
              return false;
          }
      }
      traceQueryCondition( true, "The query is not the master query of a query using single MDX Query.", trace );
      return true;
   }

   public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
   {
      XQETrace trace = environment.getTrace();

      StringBuilder msgStr = null;
      // The message is built only when tracing is on; with level 0 msgStr stays null and no trace
      // text is produced.
      if ( trace.getTraceLevel() != 0 )
         msgStr = new StringBuilder();

      MDXQuery mdxQuery = (MDXQuery)node;
      IHierarchy hierarchy = mdxQuery.getMDXFrom().getCube().getMeasuresHierarchy();
      if ( hierarchy == null )
      {
         traceNodeCondition( false, "The cube has no measure/fact, optimization is not applicable.", trace );
         return false;
      }

      // Check to see whether all the edges of the MDXQuery node has no measure projected.
      MDXEdge[] mdxEdges = mdxQuery.getEdges();
      // A query with no edges fails the condition.
      boolean status = mdxEdges.length != 0;
      boolean foundMetadata = false;

      if ( status )
      {
         if ( msgStr != null )
         {
            msgStr.append( TRACE_1 );
            msgStr.append( " " );
            msgStr.append( TRACE_2 );
         }

         // Null suppression relies on the default measure.
         if ( mdxQuery.isSuppressNulls() && mdxQuery.isAtLeastOneEdgeSuppressed() )
         {
            traceNodeCondition( false, "Null suppression is required for the MDX query," +
               " based on default measure.", trace );
            return false;
         }

         // Check to see whether or not a measure is projected on any edge.
         int i;
         for ( i = 0; i < mdxEdges.length; i++ )
         {
            MDXEdge mdxEdge = mdxEdges[i];

            // Projected non-empty set
            if ( mdxEdge.getHierarchyInfo().getNumProjectedHierarchies() != 0 && !((AbstractMDXSet)mdxEdge.getChild( 0 )).isEmpty() )
            {
               foundMetadata = true;
            }

            // Stop when measures are projected on this edge or on the dimension line.
            MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
            // Breaking leaves i below mdxEdges.length, which later marks the query as projecting
            // measures.
            if (mdxEdge.getHierarchyInfo().projectsMeasures() ||
                (dimLine != null && dimLine.getHierarchyInfo().projectsMeasures()))
            {
               break;
            }

            // A projected calculated member reference of a header or footer rowset
            // disables this transformation.
            boolean includeSelf = false;
            IXQEQueryNode[] calcMemberRefs = mdxEdge.getDescendantsOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, includeSelf );
            for ( int j = 0; j < calcMemberRefs.length; j++ )
            {
               MDXCalculatedMemberReference calcMemberRef = (MDXCalculatedMemberReference)calcMemberRefs[j];
               RSAPIEdgeRowset rowSet = calcMemberRef.getRSAPIEdgeRowset();
               boolean isFooterOrHeader = mdxEdge.isProjectedDescendant(calcMemberRef) &&
                  rowSet != null &&
                  (rowSet.isFooterRowset()||rowSet.isHeaderRowset());
               if ( isFooterOrHeader )
               {
                  traceNodeCondition( false, "Query contains a projected header or footer.", trace );
                  return false;
               }
            }
         }

         // Check if is there measure projected for the MDXQuery node.
         status = (( i == mdxEdges.length )? true: false );
         if( status )
         {
            if ( msgStr != null )
            {
               msgStr.append( " " );
               msgStr.append( "not" );
               msgStr.append( " " );
               msgStr.append( TRACE_3 );
            }

            // Even without measures, the condition passes only if some edge projects a non-empty
            // set of hierarchies.
            status = foundMetadata;
            if (status && msgStr != null)
            {
               msgStr.append(" ");
               msgStr.append("No hierarchy is projected.");
            }
         }
         else
         {
            if ( msgStr != null )
            {
               msgStr.append( TRACE_1 );
               msgStr.append( " " );
               msgStr.append( TRACE_3 );
            }
         }
      }
      else
      {
         if ( msgStr != null )
         {
            msgStr.append( TRACE_1 );
            msgStr.append( " " );
            msgStr.append( "not" );
            msgStr.append( " " );
            msgStr.append( TRACE_2 );
         }
      }

      if ( msgStr != null )
         traceNodeCondition( status, msgStr.toString(), trace );
      return status;
   }

   /**
    * If the query is a DMR list query without involved measures that projects at
    * least two hierarchies, and the data source capabilities allow stitching levels
    * without a measure, returns a member bound to a dummy measure; otherwise null.
    *
    * @param nodeFactory
    * @param mdxQuery
    * @param edge
    */
   protected AbstractMDXMember createDummyDMRMeasureAvoidCrossJoin(IXQENodeFactory nodeFactory, MDXQuery mdxQuery, MDXEdge edge )
   {
      if (!mdxQuery.isDMR())
      {
         return null;
      }
      if (mdxQuery.isRelationaCrosstab())
      {
         return null;
      }

      CubeWrapper cube = (CubeWrapper) mdxQuery.getMDXFrom().getCube();
      if (cube.getTabStreamWrapper() != null)
      {
         return null;
      }

      // Applies only to a non-dummy model data source without a V5 query set; all other cases
      // return null.
      if (!cube.getModelDataSource().isDummy() && cube.getV5QuerySetForV5Source() == null)
      {
         // check should stitch join without Measure
         if ( !mdxQuery.getInvolvedMeasures().isEmpty() )
         {
            return null;
         }
         IDataSource dataSource = mdxQuery.getMDXFrom().getCMDataSource();
         IDataSourceCapabilities capabilities = dataSource.getCapabilities();

         int stitchingLevels = capabilities.getIntegerValue("stitchMultiHierLevelsForReportWithoutMeasure", 0);
         // Only capability values 1 and 2 enable the dummy measure; the default 0 or any other
         // value returns null.
         if ( stitchingLevels != 1 && stitchingLevels != 2)
         {
            return null;
         }

         // need to maintain dimensionality
         MDXHierInfo hier = mdxQuery.getHierarchyInfo();
         if ( hier.getNumProjectedHierarchies() < 2 )
         {
            return null;
         }

         // we are projecting levels from at least 2 dimensions
         // so the best we can do is make sure this is not a crosstab
         if ( !mdxQuery.isListReport() )
         {
            return null;
         }
         // the key item to avoid is cross join, and a dummy measure accomplishes that
         IMember dummy = TabStreamUtil.getOrCreateDummyMeasure( nodeFactory, cube, stitchingLevels );
         AbstractMDXMember newNode = (AbstractMDXMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
         ((BaseMember) newNode).bind( dummy );
         // Non-empty on this edge lets the dummy measure remove tuples with no data instead of
         // returning a cross join.
         edge.setMDXNonEmptyProperty(Boolean.TRUE);
         return newNode;
      }
      return null;
   }
}
