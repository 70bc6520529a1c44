package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.AbstractOLAPDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToProjectedMeasure;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

/**
 * Summary Filter gets applied to Projected Measures which are in the Query AST. 
 * Summary Filter Transformation applies the Summary Filter to measure and creates measure with name "_SF". 
 */
public class ApplySummaryFilterToProjectedMeasures extends Transformation {

   /**
    * Constructor
    */
   public ApplySummaryFilterToProjectedMeasures() {
      // Runs in pass 23 and only for nodes of type 1173, the same type apply() later collects from
      // the whole query.
      mName = "Apply Summary Filter To Projected Measures In Query.";
      mPassNumbers = new int[] { 23 };
      mTypes = new int[] { OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE };
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
    * com.norbevia.xqe.query.engine.PlanningEnvironment)
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
      IXQENodeFactory factory = environment.getNodeFactory();
      // A single call handles every 1173 tnode in the enclosing query, not only the node it was
      // triggered for.
      MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

      // Each tnode hosts a projected measure that needs the summary filter applied to it.
      // The resulting measure _SF is added to the query.
      IXQEQueryNode[] applyingSFtoMeasureTnodes = mdxQuery.getDescendantsOfType(
         OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE, false);
      for (int i = 0; i < applyingSFtoMeasureTnodes.length; i++) {
         TNodeApplySummaryFilterToProjectedMeasure tnode = 
            (TNodeApplySummaryFilterToProjectedMeasure) applyingSFtoMeasureTnodes[i];
         // Build the condition expression of the projected measure.
         AbstractMDXBooleanExpression condition = SFUtil.buildSingleSummaryFilterConditionExpression(
            factory, mdxQuery, tnode);

         // Get the projected measure: base members are copied, anything else is detached.
         IXQEQueryNode preSFMember = null;
         // A base member (type 1067) is copied so the original stays under the tnode and can be
         // replaced by the new measure below; any other measure is detached and moved into the
         // IIF.
         if (tnode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
            preSFMember = factory.deepCopyNode(tnode.getChild(0));
         } else {
            preSFMember =  tnode.getChild(0).detach();  
         }

         // Attach the flag to the pre-SF measure
         SFUtil.setPreSummaryFilterMeasureFlag(preSFMember);

         // This would build an IIF expression for projected measure from SF.
         // Example: IIF([Member Condition], <projected measure>, NULL)
         MDXNumericIIF iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(factory, condition,
            (AbstractMDXNumericValueExpression) MDXBuilder.coerceToValueExpression(preSFMember, factory));

         // Create the calculated measure _SF whose definition is the IIF expression above.
         MDXCalculatedMemberReference cm = 
            MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery,
               mdxQuery.getMeasuresHierarchy(), "_SF", iifExpr, 
               SolveOrderUtil.getCubeCalcSolveOrder());
         // Marked before the type check so the flag is set on every _SF measure, whatever the
         // original member was.
         cm.setIsV5CalculatedMember();

         // If original member is a calculated member reference then we need to match the query 
         // calculation flag with what the origional member has set.
         if(preSFMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
        	 // Only calculated member references (type 1013) carry a query calculation flag, so
        	 // only those are mirrored onto the new measure.
        	 cm.setIsQueryCalculation((((MDXCalculatedMemberReference)preSFMember).isQueryCalculation()));
         }
         
         // Attach the flag to the post-SF measure
         SFUtil.setPostSummaryFilterMeasureFlag(cm);
         
         // A projected base measure is replaced in the query by the post summary filter measure;
         // otherwise the new measure is attached to the tnode.
         if (tnode.getNumberChildren() > 0 && 
             tnode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
            // Checks getNumberChildren() first because the non-base branch above detached child 0,
            // which can leave the tnode empty.
            SFUtil.replaceProjectedBaseMeasureWithPostSummaryFilterCalculatedMeasure((BaseMember) tnode.getChild(0),
               cm, factory);
         } else {
            // Attach the cm measure to tnode of summary filter
            tnode.addChild(cm);

            // Decorations, captions, name and rollup are carried over only from a calculated
            // member, since a base member keeps its own in the query after replacement.
            if (preSFMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
               List<AbstractOLAPDecoration> decoRefs = ((MDXCalculatedMemberReference) preSFMember)
                  .getOlapDecorationRefsProperty();
               // A null decoration list means nothing is copied, not an error.
               if (decoRefs != null) {
                  for (AbstractOLAPDecoration deco : decoRefs) {
                     cm.addOlapDecorationRef(deco);
                  }
               }
               // Caption and name are also available in calculated member preSFMember.
               // copy captions and name to the new measure here.
               cm.getDefinition().setPropertyValue("v5Caption",
                  ((MDXCalculatedMemberReference) preSFMember).getDefinition().getPropertyValue(
                     "v5Caption"));
               // Name and caption are read from the definition of the original, so the _SF measure
               // shows under the original's labels.
               cm.getDefinition().setPropertyValue("v5Name",
                  ((MDXCalculatedMemberReference) preSFMember).getDefinition().getPropertyValue(
                     "v5Name"));

               // Copy the rollup aggregate to the calculated member _SF
               cm.setRollupAggregate(((MDXCalculatedMemberReference) preSFMember).getRollupAggregate());
            }
         }
         // Extract tnode from the query block as the summary filter has been applied to the measure.
         tnode.extract();
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
    * com.norbevia.xqe.query.engine.PlanningEnvironment)
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
      XQETrace trace = environment.getTrace();

      // Make sure we have MDXQuery 
      MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      if (mdxQuery == null) {
         node.throwInternalError("Internal Error.");
      }

      // Validate the child categories of every such tnode in the query.
      IXQEQueryNode[] tnodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE,
         false);
      for (int i = 0; i < tnodes.length; i++) {
         tnodes[i].throwOnInvalidChildCategories();
      }

      traceNodeCondition(true, "Summary filter can be applied to projected measures in query.", trace);
      return true;
   }

}
