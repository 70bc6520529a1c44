/*
 * Checks that an addMemberToSet node has a supported shape before it is converted. On the first
 * failed check, it throws XQEOlapUnsupportedQueryException naming the enclosing data item.
 * Otherwise it sets PROP_APPLIED on the node. apply checks, in order, the enclosing context, the
 * calculated-member argument, the set argument, hierarchy compatibility, the parent argument and
 * the need for an outer grouping, then the sibling argument. passesNodeCondition stops the node
 * being validated twice. ConvertV5AddMemberToSetToV5UnionPlusDecoration refuses any node that
 * lacks the flag.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.function;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ValidateV5AddMemberToSetFunction extends
      AbstractV5ToCogMDXTransformation
{
   /**
    * Set to Boolean.TRUE on a node that passed every check; the conversion reads it as its
    * precondition.
    */
   public static final String PROP_APPLIED = "ValidateV5AddMemberToSetFunctionApplied";

   public ValidateV5AddMemberToSetFunction()
   {
      mName = "Validate V5AddMemberToSet Function Usage.";
      mPassNumbers = new int[]{2};
      mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME};
   }

   @Override
   public void apply(IXQEQueryNode aNode,
      PlanningEnvironment aPlanningEnvironment)
   {
      // Only a few kinds of enclosing node (skipping data items) are
      // supported as the context of the addMemberToSet function.
      IXQEQueryNode contextNode = aNode.getParent();
      // Walks up past data-item wrappers to the first real enclosing node.
      while (contextNode.getType() == V5NodeTypeEnum.DATAITEM)
      {
         contextNode = contextNode.getParent();
      }
      // The only accepted contexts are another node of the same type, a data-item reference or a
      // value set.
      boolean validContext = (contextNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME || contextNode.getType() == V5NodeTypeEnum.DATAITEMREF || contextNode.getType() == V5NodeTypeEnum.VALUESET);
      if (!validContext)
      {
         V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
         throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetContext,
            v5DataItem.getNameProperty());
      }

      IXQEQueryNode calcMemberNode = aNode.getChild(0);
      // Each argument is unwrapped through data-item first children before its type is tested, so
      // a data item that holds a member function counts as one.
      while (calcMemberNode.getType() == V5NodeTypeEnum.DATAITEM)
      {
         calcMemberNode = calcMemberNode.getChild(0);
      }
      if (calcMemberNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
      {
         // Supported
      }
      else
      {
         V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
         throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetCalcArg,
            v5DataItem.getNameProperty());
      }

      IXQEQueryNode setNode = aNode.getChild(1);
      while (setNode.getType() == V5NodeTypeEnum.DATAITEM)
      {
         setNode = setNode.getChild(0);
      }
      // The set argument is accepted when its node is in the abstract-member category; it is cast
      // to AbstractV5Set just below to read its hierarchy information.
      if (setNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER))
      {
         // Supported
      }
      else
      {
         V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
         throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetSetArg,
            v5DataItem.getNameProperty());
      }
      // The calculated member's hierarchy information must project the set's hierarchies;
      // otherwise the two cannot be merged into one union.
      if (!((V5MemberFunction)calcMemberNode).getHierarchyInfo().projectsHierarchies(((AbstractV5Set)setNode).getHierarchyInfo()))
      {
         V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
         throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetHierarchy,
            v5DataItem.getNameProperty());
      }

      IXQEQueryNode parentNode = aNode.getChild(2);
      while (parentNode.getType() == V5NodeTypeEnum.DATAITEM)
      {
         parentNode = parentNode.getChild(0);
      }

      // These are the types getNorbeviaMemberUniqueName can name, plus the null literal.
      if (parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL
         && parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME
         && parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER
         && parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
      {
         // The "3" in the message marks the third argument, the parent, which is child 2.
         V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
         throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetParentSibling,
            Integer.toString(3),
            v5DataItem.getNameProperty());
      }
      // A non-null parent needs an outer grouping, because the conversion reads the parent's
      // rowset from the first child of this value set's grandparent.
      if (parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL)
      {
         // A parent member needs a value set on the grouping level above.
         IXQEQueryNode valueSet = aNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
         IXQEQueryNode parentValueSet = valueSet.getParent().getParent().getChild(0);
         if (parentValueSet.getType() != V5NodeTypeEnum.VALUESET)
         {
            V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetParentNoGrouping,
               v5DataItem.getNameProperty());
         }
      }
      IXQEQueryNode siblingNode = aNode.getChild(3);
      while (siblingNode.getType() == V5NodeTypeEnum.DATAITEM)
      {
         siblingNode = siblingNode.getChild(0);
      }
      // The sibling accepts the same four types as the parent, but it needs no outer grouping
      // because its rule uses this rowset.
      if (siblingNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL
         || siblingNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME
         || siblingNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER
         || siblingNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
      {
         // Supported
      }
      else
      {
         V5DataItem v5DataItem = (V5DataItem)aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
         // The "4" marks the fourth argument, the sibling, which is child 3.
         throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidAddMemberToSetParentSibling,
            Integer.toString(4),
            v5DataItem.getNameProperty());
      }

      // Reached only when no check threw, so the flag means the node passed every check.
      aNode.setPropertyValue(PROP_APPLIED,
         Boolean.TRUE);
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode aNode,
      PlanningEnvironment aPlanningEnvironment)
   {

      XQETrace trace = aPlanningEnvironment.getTrace();
      // Compares by identity with Boolean.TRUE, so a node that has not been flagged is validated
      // again.
      if (aNode.getPropertyValue(PROP_APPLIED) == Boolean.TRUE)
      {
         traceNodeCondition(false,
            "The transformation has already been applied to the target node.",
            trace);
         return false;
      }
      else
      {
         traceNodeCondition(true,
            "The transformation has not been applied to the target node.",
            trace);
         return true;
      }
   }

}
