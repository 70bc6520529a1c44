package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * For a DMR query, inserts a pushdown node above the function of a named set
 * when the order of magnitude of its set exceeds the pushdown level governor.
 */
public class IdentifyPushdownCandidateNamedSet extends Transformation
{

   public static final String PUSHDOWN_NAMEDSET_APPLIED = "pushdown_namedset_applied";

   /* Kept sorted by the static initializer */
   public static final int[] PUSHDOWNTYPES = {OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_FILTER};

   static {
      Arrays.sort(PUSHDOWNTYPES);
   }

   public IdentifyPushdownCandidateNamedSet()
   {
      mName = "Push the evaluation of an expression to underlying data source.";
      mPassNumbers = new int[]{47};
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY,};
   }

   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      MDXQuery mdxQuery = (MDXQuery)node;

      // The flag keeps this transformation from being applied again to this query.
      mdxQuery.setPropertyValue( PUSHDOWN_NAMEDSET_APPLIED, Boolean.TRUE );

      List<IXQEQueryNode> namedSets = getSortedNamedSet( mdxQuery );
      // Null means cyclic or unresolved references between named sets; no pushdown is tried then.
      if (namedSets == null || namedSets.isEmpty())
      {
         return;
      }

      // Threshold read once for all named sets:
      double levelOOMThreshold = mdxQuery.getGovernors().getEnablePushdownLevelOOM();

      XQENodeFactory nodeFactory = environment.getNodeFactory();
      for (IXQEQueryNode namedSet : namedSets)
      {
         int childCount = namedSet.getNumberChildren();
         // Only named sets whose definition is a single child are candidates.
         if ( childCount != 1)
         {
            continue;
         }
         IXQEQueryNode candidate = namedSet.getChild(0);

         if (!IdentifyPushdownCandidate.isSupportedPushdownTarget( candidate, PUSHDOWNTYPES) )
         {
            continue;
         }
         // Candidates of type 1042 are skipped when the query has
         // a filter skipping members.
         if ( candidate.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION
                 && IdentifyPushdownCandidate.hasFilterSkippingMembers( mdxQuery ))
         {
            continue;
         }

         if ( !IdentifyPushdownCandidate.isValidCustomSetPushdownTarget(environment,  candidate, null, PUSHDOWNTYPES) ) {
            continue;
         }

         MDXOOMContext context = new MDXOOMContext("dmr");
         // Assumes the candidate's child 0 is an AbstractMDXSet; its estimated order of magnitude
         // is compared with the governor.
         MDXOOMInfo oomInfo = ((AbstractMDXSet)candidate.getChild(0)).computeOOM(context);

         if ( oomInfo.getOOM() > levelOOMThreshold )
         {
            IXQEQueryNode pushdownNode = nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET);
            candidate.insertParent(pushdownNode);
         }
      }
   }

   public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
   {
      XQETrace trace = environment.getTrace();
      MDXQuery mdxQuery = (MDXQuery)node;

      // If the flag property is set, the transformation has already been applied.
      Object applied = mdxQuery.getPropertyValue(PUSHDOWN_NAMEDSET_APPLIED);
      if (applied != null)
      {
         traceNodeCondition(false, "Pushdown for Large Level through CustomSet is done.", trace);
         return false;
      }

      if ( ! mdxQuery.isDMR() )
      {
         traceNodeCondition(false, "The MDXQuery is NOT a DMR query. ", trace);
         return false;
      }

      // reusable DMR cube does not have support for this push down.
      if ( mdxQuery.isDMRCubeReuseEnabled() )
      {
         traceNodeCondition(false, "Reusable DMR cube does not support CustomSet pushdown.", trace);
         return false;
      }

      // is PushdownLevelOOM is enabled
      Governors governors = mdxQuery.getGovernors();
      // A threshold of zero or less, or no governors, disables this pushdown.
      if (governors == null || governors.getEnablePushdownLevelOOM() <= 0)
      {
         traceNodeCondition(false, "Pushdown for Large Level through CustomSet is not enabled.", trace);
         return false;
      }

      IXQEQueryNode[] namedSets = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
      if (namedSets.length > 0) {
         traceNodeCondition(true, "Need to try Pushdown in Named set for Large Level through CustomSet.", trace);
         return true;
      }
      traceNodeCondition(false, "No Named set for Pushdown for Large Level through CustomSet.", trace);
      return false;
   }

   /**
    * Build a list of NamedSet, sorted by decreasing dependancies [A, B, C] for
    * [B] uses [A] in its definition [C] uses [B] in its definition
    *
    * which means that [A] doesn't use others to be defined, and [C] use both
    * [B] and [A].
    *
    * @param mdxQuery
    * @return a sorted list of NamedSet, or null if the dependencies cannot be ordered.
    */
   protected List<IXQEQueryNode> getSortedNamedSet(MDXQuery mdxQuery)
   {
      final int refType = OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE;
      List<IXQEQueryNode> orderedNamedSets = new ArrayList<IXQEQueryNode>();
      List<IXQEQueryNode> remainingNamedSets = new ArrayList<IXQEQueryNode>();
      IXQEQueryNode[] namedSets = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
      for (IXQEQueryNode c : namedSets)
      {
         // Named sets without any reference node go first; they depend on no other set.
         if (c.getDescendantsOfType(refType, false).length == 0)
         {
            orderedNamedSets.add(c);
         }
         else
         {
            remainingNamedSets.add(c);
         }
      }

      for (Iterator<IXQEQueryNode> it =
              remainingNamedSets.iterator(); it.hasNext();)
      {
         AbstractMDXNode namedSetNode = (AbstractMDXNode) it.next();
         List<AbstractMDXNode> refNodes = namedSetNode.getDescendantsOfType(refType, false, false, false, false, false);
         boolean addNode = true;
         for (Iterator<AbstractMDXNode> itRef =
                 refNodes.iterator(); addNode && itRef.hasNext();)
         {
            AbstractMDXNode calcRefDef = itRef.next();
            // A set is ready only when none of its references points to a set still remaining.
            if (remainingNamedSets.contains(
                    ((MDXNamedSetReference) calcRefDef).getDefinition()))
            {
               addNode = false;
            }
         }
         if (addNode)
         {
            orderedNamedSets.add(namedSetNode);
            remainingNamedSets.remove(namedSetNode);
            // After moving a set, iteration restarts so sets that depended on it are re-checked;
            // each pass removes one set, so the loop ends.
            it = remainingNamedSets.iterator();
         }
      }
      // Anything left has a reference that can never be satisfied, such as a cycle between two
      // sets.
      if(!remainingNamedSets.isEmpty())
      {
         return null;
      }
      return orderedNamedSets;
   }
}
