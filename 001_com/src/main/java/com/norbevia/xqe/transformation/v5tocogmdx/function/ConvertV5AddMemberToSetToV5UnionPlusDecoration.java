/*
 * Rewrites a validated addMemberToSet node into a union that keeps duplicates: one operand is the
 * source set, the other a one-member set holding the calculated member. It also records
 * positioning and suppression rules on decoration nodes above the enclosing MDX query. apply first
 * calls insertPositionalCalculatedMemberDecorationNodes, which reads the RSAPI edge rowset stored
 * on the enclosing value set and adds a position-row rule when a sibling is given and a
 * suppress-row rule when a parent is given. It then builds the union and swaps it in for the
 * original node. Member names for both rules come from getNorbeviaMemberUniqueName.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5PositionRow;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AddMemberToSetFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.ast.v5Exp.V5UnionFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.XV5PositionRow;
import com.norbevia.xqe.runtree.v5.XV5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.UniqueNameGenerator;

public final class ConvertV5AddMemberToSetToV5UnionPlusDecoration extends
      AbstractV5ToCogMDXTransformation
{

   /**
    * Registers for pass 2 and for nodes of type V5_EXP_BOUND_VALUE_UNIQUE_NAME, the same pass and
    * type that ValidateV5AddMemberToSetFunction registers for.
    */
   public ConvertV5AddMemberToSetToV5UnionPlusDecoration()
   {
      mName = "Convert the V5 AddMemberToSet function by the V5 Union function plus decoration.";
      mPassNumbers = new int[]{2};
      mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME};
   }

   @Override
   public void apply(IXQEQueryNode aNode,
      PlanningEnvironment aPlanningEnvironment)
   {
      // Children are read by position: 0 is the calculated member, 1 the source set, 2 the parent
      // and 3 the sibling.
      V5AddMemberToSetFunction addMemberToSetNode = (V5AddMemberToSetFunction)aNode;
      // Child 3 is the sibling; a null literal means no explicit sibling.
      boolean hasNullSibling = aNode.getChild(3).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL;
      boolean positionBefore = (addMemberToSetNode.getPosition() == "before") ? true
         : false;
      // The decorations must be added before any child moves and before the node is replaced,
      // because the helper reads children 0, 2 and 3 and walks the node's ancestors.
      this.insertPositionalCalculatedMemberDecorationNodes(addMemberToSetNode,
         hasNullSibling,
         aPlanningEnvironment);
      IXQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();

      V5UnionFunction v5UnionNode = (V5UnionFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_UNION_FCN);
      V5SetFunction v5Set = (V5SetFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);

      // Move child nodes from AddMemberToSet node to Union node
      IXQEQueryNode nodeCalcMember = aNode.getChild(0); // Calculated Member
      IXQEQueryNode nodeSet = aNode.getChild(1); // Source Set

      // The parent and sibling arguments are left behind; the decoration
      // nodes take care of them.
      nodeCalcMember.move(v5Set);
      // The calculated-member set goes first unless there is no sibling and the position is not
      // "before". With no sibling and position "after", the result is Union(source, {calc}). With
      // a sibling, it is always Union({calc}, source), and the position-row rule does the placing.
      if (!hasNullSibling || positionBefore)
      {
         v5UnionNode.addChild(v5Set);
      }
      // The source set is appended after any leading calculated-member set, so it is the first
      // child only in the appended-at-end case.
      nodeSet.move(v5UnionNode);
      if (hasNullSibling && !positionBefore)
      {
         v5UnionNode.addChild(v5Set);
      }
      // Keep duplicate member
      v5UnionNode.setAll(true);
      // Attach the V5 Union Node
      aNode.getParent().exchangeChildNode(aNode,
         v5UnionNode,
         false);
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode aNode,
      PlanningEnvironment aPlanningEnvironment)
   {

      XQETrace trace = aPlanningEnvironment.getTrace();
      // The property is null when validation never ran on this node, so both null and false block
      // the conversion.
      Boolean validated = aNode.getBooleanPropertyValue(ValidateV5AddMemberToSetFunction.PROP_APPLIED);

      if (validated == null
         || validated == Boolean.FALSE)
      {
         traceNodeCondition(false,
            "The target node has not been validated.",
            trace);
         return false;
      }

      // Looks for nested nodes of the same type this transformation targets; any match, at any
      // depth, rejects the node.
      IXQEQueryNode[] descendantFunctions = aNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME,
         false);

      // addMemberToSet functions can not contain another addMemberToSet
      // function in the set expression.
      if (descendantFunctions.length > 0)
      {
         traceNodeCondition(false,
            "The target node has an descendant which is an addMemberToSet function.",
            trace);
         return false;
      }
      else
      {
         traceNodeCondition(true,
            "The target node has been validated and has no descendants which are addMemberToSet functions.",
            trace);
         return true;
      }
   }

   /**
    * Insert the position row and suppress row decorations for the calculated
    * member, unless both the parent and the sibling are null literals.
    * 
    * @param aNode
    *           the addMemberToSet function node
    * @param aHasNullSibling
    *           true if there is a null literal for the sibling uname; else
    *           false
    * @param aPlanningEnvironment
    *           the planning environment
    */
   private void insertPositionalCalculatedMemberDecorationNodes(V5AddMemberToSetFunction aNode,
      boolean aHasNullSibling,
      PlanningEnvironment aPlanningEnvironment)
   {
      // Returns early only when both the parent (child 2) and the sibling are null literals. If
      // either is given, a rule is needed.
      boolean hasNullParent = aNode.getChild(2).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL;
      if (aHasNullSibling && hasNullParent)
      {
         return;
      }
      // The edge rowset is read from a property on the nearest value-set ancestor; the sibling and
      // parent rules both use its edge ordinal and rowset id.
      IXQEQueryNode valueSet = aNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
      RSAPIEdgeRowset rsapiRowset = (RSAPIEdgeRowset)valueSet.getPropertyValue("RSAPIEdgeRowset");
      V5DataItem dataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
      RSAPIDataItem[] dataitems = rsapiRowset.getDataItems();
      // The index of the enclosing data item within the rowset's data items, found by name; it
      // stays -1 if no name matches.
      int dataItemIndex = -1;
      for (int idx = 0; idx < dataitems.length; idx++ )
      {
         if (dataitems[idx].getName().equals(dataItem.getNameProperty()))
         {
            dataItemIndex = idx;
            break;
         }
      }

      // Any new decoration node is inserted as a parent of the enclosing MDX query, so it wraps
      // the whole query rather than this expression.
      IXQEQueryNode query = aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      IXQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();
      String calculatedMemberName = getNorbeviaMemberUniqueName(aNode.getChild(0),
         aPlanningEnvironment);
      if (!aHasNullSibling)
      {
         String targetMemberName = getNorbeviaMemberUniqueName(aNode.getChild(3),
            aPlanningEnvironment);
         // Reuses a decoration node already above this expression when one exists, so several
         // addMemberToSet calls in one query add rules to one node instead of stacking new ones.
         V5PositionRow v5PositionRow = (V5PositionRow)aNode.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE);
         if (v5PositionRow == null)
         {
            v5PositionRow = (V5PositionRow)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE);
            query.insertParent(v5PositionRow);
         }
         boolean positionBefore = false;
         if (aNode.getPosition() == "before")
         {
            positionBefore = true;
         }
         // The rule tells local processing to place the calculated member's row before or after
         // the sibling's row, on the rowset and data-item column found above.
         XV5PositionRow.XV5PositionRowRule rowRule = new XV5PositionRow.XV5PositionRowRule(rsapiRowset.getEdge().getPositionalOrdinal(),
            rsapiRowset.getRowsetId(),
            dataItemIndex,
            calculatedMemberName,
            targetMemberName,
            positionBefore);
         v5PositionRow.addPositionRowRule(rowRule);
      }

      IXQEQueryNode contextNode = aNode.getChild(2);
      if (contextNode.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL)
      {
         // The parent's rowset is the first child of the value set's grandparent, the grouping
         // level above. Validation checked that this child is a value set whenever a parent is
         // given.
         V5ValueSet contextValueSet = (V5ValueSet)valueSet.getParent().getParent().getChild(0);
         RSAPIEdgeRowset contextRsapiRowset = (RSAPIEdgeRowset)contextValueSet.getPropertyValue("RSAPIEdgeRowset");
         String contextMemberName = getNorbeviaMemberUniqueName(contextNode,
            aPlanningEnvironment);
         V5SuppressRowUsingEdgeContext suppressRow = (V5SuppressRowUsingEdgeContext)aNode.getAncestorOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);
         if (suppressRow == null)
         {
            suppressRow = (V5SuppressRowUsingEdgeContext)nodeFactory.createNode(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);
            query.insertParent(suppressRow);
         }
         // The rule ties the calculated member's row to the parent member's row in the outer
         // rowset, so the row can be suppressed according to that edge context.
         XV5SuppressRowUsingEdgeContext.XV5SuppressRowRule suppressRule = new XV5SuppressRowUsingEdgeContext.XV5SuppressRowRule(rsapiRowset.getEdge().getPositionalOrdinal(),
            rsapiRowset.getRowsetId(),
            dataItemIndex,
            calculatedMemberName,
            contextRsapiRowset.getRowsetId(),
            contextMemberName);
         suppressRow.addSuppressRowRule(suppressRule);
      }
   }

   private String getNorbeviaMemberUniqueName(IXQEQueryNode aMemberNode,
      PlanningEnvironment aPlanningEnvironment)
   {

      String memberName = null;
      IXQEQueryNode memberNode = aMemberNode;
      // Data-item wrappers are skipped by following their first child down to the expression they
      // hold.
      while (memberNode.getType() == V5NodeTypeEnum.DATAITEM)
      {
         memberNode = memberNode.getChild(0);
      }
      switch (memberNode.getType())
      {
         case V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN:
            // For a member function, the name is the string held by the literal in its second
            // child.
            memberName = ((V5LiteralValue)((V5MemberFunction)memberNode).getChild(1)).getValue().getString();
            break;
         case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
            V5BoundModelIdentifier targetIdentifier = (V5BoundModelIdentifier)memberNode;
            memberName = targetIdentifier.getIdentifier();
            break;
         case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
            V5BoundMemberUniqueName targetBoundName = (V5BoundMemberUniqueName)memberNode;
            // For a bound member unique name, the name is built from the bound level and the
            // external member unique name.
            memberName = UniqueNameGenerator.createMemberV5UniqueName(targetBoundName.getLevel(),
               targetBoundName.getExternalMemberUniqueName());
            break;
         // Any other node type leaves the name null; validation limits the parent and sibling to
         // the three named types or a null literal.
         default:
            break;
      }
      return memberName;
   }

}
