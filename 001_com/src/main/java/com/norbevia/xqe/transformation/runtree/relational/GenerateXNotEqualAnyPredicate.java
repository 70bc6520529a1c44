/*
 * Rewrites a comparison of the form x <> ANY (subquery) or x <> SOME (subquery) into a single
 * XNotEqualAnyPredicate of boolean type. passesNodeCondition selects quantifiers of subtype ANY or
 * SOME whose first child is a subquery and whose parent comparison is NOTEQUAL. apply then builds
 * the predicate from the comparison's first operand and the quantifier's child, and puts it in
 * place of the whole comparison.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XNotEqualAnyPredicate;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/* Generate XNotEqualAnyPredicate node
 *
 */
@SuppressWarnings("restriction")
public class GenerateXNotEqualAnyPredicate
extends RQETransformation
{
   public GenerateXNotEqualAnyPredicate()
   {
      mName = "Generate XNotEqualAnyPredicate node.";
      mPassNumbers = new int [] { 7 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLQUANTIFIER };
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
       XQETrace trace = env.getTrace();

       SQLQuantifier quantifier = (SQLQuantifier)node;
       IXQEQueryNode child = node.getChild(0);

       // Precondition: the quantifier's parent is a SQLComparison, since it is cast before its
       // subtype is read; all three parts must hold, so = ANY or <> ALL fail.
       boolean status = 
          (quantifier.getSubType() == SQLQuantifier.SubType.ANY
          || quantifier.getSubType() == SQLQuantifier.SubType.SOME)
          && child.getType() == SQLNodeTypeEnum.SQLSUBQUERY
          && ((SQLComparison)node.getParent()).getSubType() == SQLComparison.SubType.NOTEQUAL;
       if (status) {
          traceQueryCondition(status, "Node is <> ANY predicate.", trace);
       } else {
          traceQueryCondition(status, "Node is not <> ANY predicate", trace);
       }
       return status;      
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();

      IXQEQueryNode quantifierChild = node.getChild(0);
      quantifierChild.extract();

      SQLComparison parentComparison = (SQLComparison)node.getParent();

      XNotEqualAnyPredicate notEqualAny = (XNotEqualAnyPredicate) nf.createNode(XNodeTypeEnum.XNOTEQUALANYPREDICATE);
      notEqualAny.setDataType(DataTypeFactory.getBooleanType());
      // The comparison's first child becomes the predicate's first child, and the quantifier's
      // first child, read again after the extract, is moved in second, which keeps that operand
      // order.
      parentComparison.getChild(0).move(notEqualAny);

      node.getChild(0).move(notEqualAny);

      // Both operands have already been moved by hand, so exchange is called with false; the
      // quantifier node stays under the comparison that is replaced.
      parentComparison.exchange(notEqualAny, false);
   }
}
