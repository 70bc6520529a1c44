package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation rule will either set the operator to be safe in which NULL is returned in case of 
 * division by zero or it will wrap the expression with NULLIF(<expression>,0).
 */
public class AvoidDivisionByZero extends RQETransformation 
{
  
  /**
   * Rule for pass 24, applied per indexed node of the two listed types: divide expressions and MOD
   * functions.
   */
  public AvoidDivisionByZero()
  {
    super();
    mName = "Avoid division by zero.";
    mPassNumbers = new int [] { 24 };
    mMode = QTEAbstractTransformation.Mode.INDEXED;
    mTypes = new int [] { SQLNodeTypeEnum.SQLVALUEEXPRESSION, SQLNodeTypeEnum.SQLFUNCTION };
  }
  
  public void apply(IXQEQueryNode node,IPlanningEnvironment pEnv)
  {
    // A missing enclosing block or a foreign block is rewritten in the tree with NULLIF; otherwise
    // only a sub type is set and generation handles the safe form.
    SQLQueryBlock pQueryBlock = ( SQLQueryBlock )node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    
    // Set the sub type so that the generator will know to wrap the operand
    // in a NULLIF function.
    if( pQueryBlock == null || pQueryBlock.isForeign() == true )
    {
      IXQENodeFactory fac = pEnv.getNodeFactory();
          // Wrap the denominator in a NULLIF function with zero as the argument
      IXQEQueryNode func = fac.createNode( SQLNodeTypeEnum.SQLNULLIF );
          // Child 1 is the denominator; after insertParent it becomes the first argument of the
          // new function, so the zero literal added below lands second.
          IXQEQueryNode denominator = node.getChild(1);
      denominator.insertParent( func );
      // Create the 0 literal that goes at the end of the nullif function
      Value val = null;
	  {
		// The zero is built as a smallint so that isZeroLiteral recognises it on a later pass and
		// the rule does not apply twice.
		SmallintValue sValue = DataValueFactory.createSmallintValue();
		sValue.set(0);
		val = sValue;
	  }
      SQLLiteral zeroLiteral = ( SQLLiteral )fac.createNode( SQLNodeTypeEnum.SQLLITERAL );
      zeroLiteral.setValue( val );
      func.addChild( zeroLiteral );
      ((SQLQueryNode)node).invalidateSupportCache();
    }
    else
    {
      if( node.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION )
      {
        ( ( SQLValueExpression )node ).setSubType( SQLValueExpression.SubType.SAFE_DIVIDE );
      }
      else
      {
        ( ( SQLFunction )node ).setSubType( SQLFunction.SubType.SAFE_MOD );
      }
    }
    
  }
  
  public boolean passesNodeCondition(IXQEQueryNode node,IPlanningEnvironment pEnv)
  {
    XQETrace trace = pEnv.getTrace();
    Governors gov  = node.getGovernors();
    
    // Runs only when governors exist and enable division by zero avoidance; a null governor set
    // means the rule never applies.
    boolean status = ( gov != null ) && ( gov.getAvoidDivisionZero() );
    
    // This transformation rule applies only to divide and mod sub types
    if( status )
    {
      // Any node that is not a value expression is cast to SQLFunction, which relies on mTypes
      // holding only these two types.
      if( node.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION )
        status = ( ( SQLValueExpression )node ).getSubType() == SQLValueExpression.SubType.DIVIDE;
      else
        status = ( ( SQLFunction )node ).getSubType() == SQLFunction.SubType.MOD;
    }
    
    if( status )
    {
      // Check to see if the denominator already avoids division by zero.
      status &= !alreadyAvoidedDivByZero( node.getChild(1) );
    }

    if( status )
      traceQueryCondition( status, "Division by zero is possible.", trace);
    else
      traceQueryCondition( status, "Division by zero is not possible.", trace);

    return status;
  }
  
  /** In some cases this rule can be applied more than once and for the second time
   *  we shouldn't even touch the expression.  For example, it could be the result of flatten grand parents
   *  or it could be 1 - NULLIF( expr, 0 ).
   *  NOTE: We're also a little bit cautious, just in case the user may actually want a divide by zero.
   *        Like the constant 1 over zero for example...
   */
  private boolean alreadyAvoidedDivByZero( IXQEQueryNode node )
  {
    boolean avoided = false;
    
    // A negated non-zero literal, such as -5, cannot be zero, so it counts as avoided; a negated
    // zero is left for the rule to handle.
    if( node.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION &&
        ( ( SQLValueExpression )node ).getSubType() == SQLValueExpression.SubType.NEGATE &&
        node.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL )
    {
      avoided = !isZeroLiteral( node.getChild(0) );
    }
    else if( node.getType() == SQLNodeTypeEnum.SQLLITERAL )
    {
      // A non-zero literal denominator needs no guard; a literal zero stays unguarded so the real
      // divide by zero is kept.
      avoided = !isZeroLiteral( node );
    }
    else if( node.getType() == SQLNodeTypeEnum.SQLNULLIF )
    {
      // If the second argument to a NULLIF function is zero then we've already avoided division by zero.
      avoided = isZeroLiteral( node.getChild(1) );
    }
    else if( node.getType() == SQLNodeTypeEnum.SQLSEARCHEDCASE )
    {
      // Look in the when list for something like CASE WHEN denom = 0 THEN NULL ELSE expr ENDCASE
      for( int i = 0; i < node.getNumberChildren() && avoided == false; ++i )
      {
        IXQEQueryNode when = node.getChild(i);
        if( when.getType() == SQLNodeTypeEnum.SQLWHEN &&
            when.getChild(0).getType() == SQLNodeTypeEnum.SQLCOMPARISON )
        {
          // Every step must hold: equality comparison, right operand zero, and a THEN result of
          // node type 301050. Any other WHEN form leaves avoided false.
          avoided = ( ( SQLComparison )when.getChild(0) ).getSubType() == SQLComparison.SubType.EQUAL;
          avoided = avoided && isZeroLiteral( when.getChild(0).getChild(1) );
          avoided = avoided && when.getChild(1).getType() == SQLNodeTypeEnum.SQLNULL;
        }
      }
    }

    return avoided;
  }
  
  private boolean isZeroLiteral( IXQEQueryNode node )
  {
    boolean isZero = false;
    if( node.getType() == SQLNodeTypeEnum.SQLLITERAL )
    {
      Value val = ( ( SQLLiteral )node ).getValue();
      // Non-numeric literals are never treated as zero. Null values are not checked here, so a
      // literal must carry a value.
      isZero = val.isNumeric() && ( ( NumericValue )val ).isZero();
    }
    
    return isZero;
  }
      
}
