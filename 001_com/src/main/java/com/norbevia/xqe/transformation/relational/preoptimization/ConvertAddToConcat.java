/*
 * Rewrites an ADD value expression into a CONCATENATE when at least one operand is text or CLOB.
 * passesNodeCondition reads the data types of the node's first two children. apply then retags the
 * same node in place, without building new nodes, and decides from both operand types whether the
 * result must be evaluated by the database.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

// CHECKSTYLE:OFF
/**
 * <pre>
 *                +                  ||
 *               / \                / \
 *              t1  t2            t1  t2 
 * Condition : t1 or t2 is a text type or clob
 * </pre>
 */
public class ConvertAddToConcat extends RQETransformation {
   
   /**
    * Constructor.
    */
   public ConvertAddToConcat() {
       // Delegates to the pass-number constructor, so the transformation runs only in pass 0.
       this(0);
   }
   
   /**
    * Public constructor.
    * 
    * @param passNumber The number of passes in which this node will be visited.
    */
   public ConvertAddToConcat(final int passNumber) {
       this.mName = "Convert Add function node to Concat when dealing with text.";
       this.mMode = QTEAbstractTransformation.Mode.INDEXED;
       this.mPassNumbers = new int[] {
               passNumber };
       this.mTypes = new int[] {
               SQLNodeTypeEnum.SQLVALUEEXPRESSION };
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node,
                                      IPlanningEnvironment env) {
       XQETrace trace  = env.getTrace();
       boolean status = false;
       SQLValueExpression val = (SQLValueExpression) node;
       // The && short-circuits on the subtype, so children are cast and their data types read only
       // for ADD nodes; an ADD must have two SQLQueryNode children with data types. Example: a
       // text column plus an integer passes because child 0 is text.
       status =  ((val.getSubType() == SQLValueExpression.SubType.ADD) && 
               (((SQLQueryNode)val.getChild(0)).getDataType().isTextType() || ((SQLQueryNode)val.getChild(1)).getDataType().isTextType() 
                       || ((SQLQueryNode)val.getChild(0)).getDataType().isClob() || ((SQLQueryNode)val.getChild(1)).getDataType().isClob()));
       
       if (status) {
           super.traceQueryCondition(status, "Add does need to be converted to concat.", trace);
       } else {
           super.traceQueryCondition(status, "Add does not need to be converted to concat.", trace);
       }
       return status;
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
       SQLValueExpression val = (SQLValueExpression) node;
       //change the subtype name and subtype
       val.setFunctionName(SQLValueExpression.SubType.CONCATENATE.name());
       // The function name and the subtype are changed together so that both describe a
       // concatenation.
       val.setSubType(SQLValueExpression.SubType.CONCATENATE);
       // type code 22 is treated like text here
       boolean textOrVariant = ((SQLQueryNode)val.getChild(0)).getDataType().isTextType() || ((SQLQueryNode)val.getChild(0)).getDataType().isClob()
                               || ((SQLQueryNode)val.getChild(0)).getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT;
               // The &= means both operands must be text, CLOB or variant; one side alone is not
               // enough. Example: text plus integer leaves textOrVariant false, so setDBOnly(true)
               // follows.
               textOrVariant &= ((SQLQueryNode)val.getChild(1)).getDataType().isTextType()
                                || ((SQLQueryNode)val.getChild(1)).getDataType().isClob()
                                || ((SQLQueryNode)val.getChild(1)).getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT;
       //database only unless both operands are text-like
       val.setDBOnly(!textOrVariant);
   }

}
// CHECKSTYLE:ON
