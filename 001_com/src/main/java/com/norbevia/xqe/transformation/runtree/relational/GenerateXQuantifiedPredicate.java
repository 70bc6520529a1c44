/*
 * Replaces a comparison whose right side is a quantified subquery with a single
 * XQuantifiedPredicate run-tree node. passesNodeCondition admits only a quantifier whose first
 * child is a subquery and whose parent comparison is neither equal nor not-equal. apply then
 * builds the new node from the quantifier's subtype, the comparison's built-in function and the
 * subquery parameters. It moves both operands under the new node and puts it where the comparison
 * stood.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XQuantifiedPredicate;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

public class GenerateXQuantifiedPredicate extends RQETransformation {
   public GenerateXQuantifiedPredicate() {
      this.mName = "Generate XQuantifiedPredicate node.";
      this.mPassNumbers = new int[]{7};
      this.mTypes = new int[]{SQLNodeTypeEnum.SQLQUANTIFIER};
   }

   /**
    * The node passed in is the quantifier, not the comparison, so the comparison is reached
    * through getParent and is the node that is finally replaced.
    */
   public void apply(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
      IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
      // The parameter names are read before the extract call, because afterwards the first child
      // is no longer the subquery node.
      List<String> names = ((SQLSubQuery)node.getChild(0)).getParameters();
      node.getChild(0).extract();
      SQLComparison predicate = (SQLComparison)node.getParent();
      XQuantifiedPredicate xNode = (XQuantifiedPredicate)nodeFactory.createNode(XNodeTypeEnum.XQUANTIFIEDPREDICATE);
      xNode.setSubType(((SQLQuantifier)node).getSubType());
      // The comparison function is looked up by the comparison's function name among the built-ins
      // only, so the quantified form keeps the same operator.
      xNode.setFunction((ComparisonFunction)FunctionManager.getBuiltinFunction(predicate.getFunctionName()));
      xNode.setDataType(DataTypeFactory.getBooleanType());
      xNode.setParameters(names);
      // The comparison's left operand is moved first and the quantifier's remaining first child
      // second, which fixes the operand order on the new node.
      predicate.getChild(0).move(xNode);
      node.getChild(0).move(xNode);
      predicate.exchange(xNode, false);
   }

   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
      XQETrace trace = planningEnvironment.getTrace();
      IXQEQueryNode child = node.getChild(0);
      boolean status = false;
      if (child.getType() == SQLNodeTypeEnum.SQLSUBQUERY) {
         SQLComparison predicate = (SQLComparison)node.getParent();
         // Any subtype other than EQUAL and NOTEQUAL passes, so a greater-than over a quantified
         // subquery is converted while an equal comparison is rejected here.
         status = predicate.getSubType() != SQLComparison.SubType.EQUAL
               && predicate.getSubType() != SQLComparison.SubType.NOTEQUAL;
      }

      if (status) {
         this.traceQueryCondition(status, "Node is XQuantifiedPredicate", trace);
      } else {
         this.traceQueryCondition(status, "Node is not XQuantifiedPredicate.", trace);
      }

      return status;
   }
}
