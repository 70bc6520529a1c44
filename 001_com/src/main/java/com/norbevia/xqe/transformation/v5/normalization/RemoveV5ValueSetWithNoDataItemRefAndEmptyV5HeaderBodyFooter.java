package com.norbevia.xqe.transformation.v5.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyValueSetDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.OLAPEmptyRowDecorationRules;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * When the V5 Value Set does not reference any data item, its V5 Group Body, Header
 * and Footer children are replaced by empty row decoration rules on the outer V5 Value Set.
 * 
 */
public final class RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter extends Transformation
{
   /** 
    * {@inheritDoc}
    */
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // Need to get the nearest static sub-query rowset.
      RSAPIEdgeRowset nearestRowset=(RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
      // Falls back to the first group body's rowset when the value set has none; nodeCondition
      // requires one of these to be non-null.
      if (nearestRowset == null && node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY).length > 0)
      {
         IXQEQueryNode groupBody=node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY)[0];
         nearestRowset=(RSAPIEdgeRowset)groupBody.getPropertyValue("RSAPIEdgeRowset");
      }
         
      // Get the outer V5ValueSet.
      IXQEQueryNode outerEdgeGroup=node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
      // The outer value set is two 101050 ancestors up. nodeCondition guarantees both ancestors
      // exist and that exactly one value set sits under the outer one.
      outerEdgeGroup=outerEdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
      V5ValueSet outerValueSet=(V5ValueSet)outerEdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET)[0];
      
      IXQENodeFactory nodeFactory=environment.getNodeFactory();
      OLAPEmptyValueSetDecoration emptyValueSetDeco=(OLAPEmptyValueSetDecoration)nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET);
      emptyValueSetDeco.setRSAPIRowsetProperty(nearestRowset);
      // Once this is set, nodeCondition fails for every other value set nested under the same
      // outer value set, so only the first one gets the decoration.
      outerValueSet.setPropertyValue("emptyValueSetDeco",emptyValueSetDeco);
      
      List<OLAPEmptyRowDecorationRules> emptyRowDecoRules=new ArrayList<OLAPEmptyRowDecorationRules>();
      int[] types={V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPBODY};
      // Children come in the type order given, so the rules list holds header rules, then footer
      // rules, then body rules.
      IXQEQueryNode[] children=node.getChildrenOfTypesOrdered(types);
      for(IXQEQueryNode child: children)
      {
         // Children that contain a 101015 node are skipped and stay attached, which can keep this
         // node in the tree below.
         if(child.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF).length>0)
            continue;
         
         RSAPIEdgeRowset childRowset=(RSAPIEdgeRowset)child.getPropertyValue("RSAPIEdgeRowset");
         OLAPEmptyRowDecorationRules rules=(OLAPEmptyRowDecorationRules) environment.getRuleFactory().createRule(3);
         switch(child.getType())
         {
            case V5NodeTypeEnum.GROUPHEADER:
               rules.setEmptyRowType(OLAPEmptyRowDecorationRules.EmptyRowEnum.HEADER);
               rules.setEmptyRowset(childRowset);
               // The header and footer rowsets are non-null here because nodeCondition checked
               // them.
               childRowset.setEmpty();
               break;
            case V5NodeTypeEnum.GROUPFOOTER:
               rules.setEmptyRowType(OLAPEmptyRowDecorationRules.EmptyRowEnum.FOOTER);
               rules.setEmptyRowset(childRowset);
               childRowset.setEmpty();
               break;
            case V5NodeTypeEnum.GROUPBODY:
               rules.setEmptyRowType(OLAPEmptyRowDecorationRules.EmptyRowEnum.GROUP_BODY);
               rules.setEmptyRowset(nearestRowset);
               // Every group body shares the one nearest rowset, so several bodies mark the same
               // rowset empty.
               nearestRowset.setEmpty();
               break;
            default:
               node.throwInternalError("");
         }
         emptyRowDecoRules.add(rules);
         child.detach();
      }
      
      emptyValueSetDeco.setEmptyDecoRulesProperty(emptyRowDecoRules);
      
      // Mark node for removal if no more children.
      if(node.getNumberChildrenOfTypes(types)==0) 
      {
         // If this value set is the parent's only child, the parent is removed too rather than
         // left empty.
         if (node.getParent().getNumberChildren() == 1)
            // Parent node case having a single empty child valueset.
            node.getParent().detach();
         else
            node.detach();
      }
   }

   /**
    * Checks whether the value set's body, header and footer can be replaced by empty row
    * decorations; the reason is appended to traceMsg when it is not null.
    */
   public static boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg, PlanningEnvironment environment)
   {
      boolean passed=false;
      
      // 1. Nested within another value set with no available emptyValueSetDeco
      IXQEQueryNode outerEdgeGroup=node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
      if(outerEdgeGroup!=null)
         outerEdgeGroup=outerEdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
      // Requires two 101050 ancestors and exactly one value set under the outer one; otherwise
      // there is no single place to attach the decoration.
      passed=(outerEdgeGroup!=null && outerEdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET).length==1);
      
      if(!passed)
      {
         if(traceMsg!=null)
            traceMsg.append("The V5ValueSet does not have a single V5ValueSet above it."); 
         return passed;
      }

      V5ValueSet outerValueSet=(V5ValueSet)outerEdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET)[0];
      // Only one empty value set decoration is allowed per outer value set.
      passed=outerValueSet.getPropertyValue("emptyValueSetDeco") == null;
      
      if(!passed)
      {
         if(traceMsg!=null)
            traceMsg.append("The V5ValueSet already has an empty valueset decoration."); 
         return passed;
      }
      
      // 2. Must have at least one group body, header or footer child.
      int[] types={V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPBODY};
      passed=node.getNumberChildrenOfTypes(types)!=0;
      
      if(!passed)
      {
         if(traceMsg!=null)
            traceMsg.append("The V5ValueSet has no child of type V5GroupBody, V5Header, or V5Footer.");
         return passed;
      }
      
      // Terminate if any child of the CogMDXNest category.
      if(node.getNumberChildrenOfCategory(OLAPNodeTypeEnum.COGMDX_NEST)>0)
      {
         if(traceMsg!=null)
            traceMsg.append("The V5ValueSet has at least one child of type CogMDXNest.");
         return false;
      }

      // terminate if the value set or any of the V5GroupBody of it has a refDataItem
      passed=((V5ValueSet)node).isEmpty(true);
      
      if(!passed)
      {
         if(traceMsg!=null)
            traceMsg.append("Either the V5ValueSet or its V5GroupBody refrences a dataItem.");
         return passed;
      }

      RSAPIEdgeRowset nearestRowset=(RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
      // Same fallback as in apply; the two must stay in step or apply could read a null rowset.
      if (nearestRowset == null && node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY).length > 0)
      {
         IXQEQueryNode groupBody=node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY)[0];
         nearestRowset=(RSAPIEdgeRowset)groupBody.getPropertyValue("RSAPIEdgeRowset");
      }
      
      // 3. The RSAPI rowset has already been set for the value set or its group body.
      passed=nearestRowset!=null;
      
      if(!passed)
      {
         if(traceMsg!=null)
            traceMsg.append("The valueset's RSAPIEdgeRowsets has not been set yet.");
         return passed;
      }

      // 4. All header and footer children must have an RSAPI rowset.
      int[] typesWithChildRowset={V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER};
      IXQEQueryNode[] summaries=node.getChildrenOfTypes(typesWithChildRowset);
      // Checks every header and footer, because apply marks each of their rowsets empty without a
      // null check.
      for(IXQEQueryNode child: summaries)
      {
         RSAPIEdgeRowset childRowset=(RSAPIEdgeRowset)child.getPropertyValue("RSAPIEdgeRowset");
         passed=childRowset!=null;
         if(!passed)
         {
            if(traceMsg!=null)
               traceMsg.append("The RSAPIEdgeRowsets for a header or a footer has not been set yet.");
            return passed;
         }
      }
      
      if(traceMsg!=null)
         traceMsg.append("The V5ValueSet does not project a daItem and the RSAPIEdgeRowsets have been set.");
      return passed;
   }
   
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      // The static check fills in the reason text here so that it can be traced; other callers
      // pass null to skip the text.
      StringBuilder traceMsg=new StringBuilder();
      boolean passed=nodeCondition(node, traceMsg, environment);
      traceNodeCondition(passed, traceMsg.toString(), trace);
      return passed;
   }
   
   /**
    * Construct a RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter rule.
    */
   public RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter()
   {
      mName = "Remove V5 Value Set children that are not referencing data items.";
      // Runs in passes 0 and 3, the same passes as the empty header and footer rule that calls
      // nodeCondition.
      mPassNumbers = new int[] { 0, 3 };
      mTypes = new int[] { V5NodeTypeEnum.VALUESET };
   }
}
