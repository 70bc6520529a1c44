/*
 * Rounds each live row of a BigDecimal column up to an integral value into another decimal column
 * of the batch. Unlike the double and long variants, this one sets no format id and does not read
 * or trace a dataType. Each value is passed to DecimalUtil.ceiling together with its row index and
 * the output column, so that call places the result and no assignment happens here. The null and
 * repeat flags and the selection handling follow the same five paths as the other vectorized
 * functions.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vectorized instruction expression to evaluate <ceiling/> on a decimal vector
 */
public class XVectorFunctionCeilingDecimal extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Index of the DecimalColumnVector that is read.
   */
  private int columnNo;
  /**
   * Index of the DecimalColumnVector that is written, and the index getColumnNo returns.
   */
  private int outputColumnNo;

  /**
   * Create an XVectorFunctionCeilingDecimal expression.
   *
   * @param inColumnNo input column number
   * @param inOutputColumnNo  output column
   */
  public XVectorFunctionCeilingDecimal( final int inColumnNo, final int inOutputColumnNo )
  {
    super();
    columnNo = inColumnNo;
    outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate( final XDataContext context, final XVectorRowBatch batch )
  {
    super.evaluate( context, batch );

    final int n = batch.size;
    // An empty batch exits before the casts, so the output column is never touched.
    if ( n == 0 ) {
      return;
    }
    final int[] selected = batch.selected;
    final DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[ columnNo ];
    final DecimalColumnVector outputColVector = (DecimalColumnVector) batch.columns[ outputColumnNo ];
    final boolean[] inputIsNull = inputColVector.isNull;
    final boolean[] outputIsNull = outputColVector.isNull;
    // The output's noNulls and isRepeating are copied from the input, because the output rows line
    // up one to one with the input rows.
    outputColVector.noNulls = inputColVector.noNulls;
    final BigDecimal[] vector = inputColVector.vector;
    outputColVector.isRepeating = inputColVector.isRepeating;

    if ( inputColVector.isRepeating )
    {
      // For a repeating input only slot 0 is rounded, with row index 0 given to
      // DecimalUtil.ceiling, and its null flag is copied so that a null repeated value stays null.
      DecimalUtil.ceiling( 0, vector[ 0 ], outputColVector );
      outputIsNull[ 0 ] = inputIsNull[ 0 ];
    }
    else if ( inputColVector.noNulls )
    {
      if ( batch.selectedInUse )
      {

        // With a selection, only the indices in selected[0..n-1] are handed to
        // DecimalUtil.ceiling; unlisted slots are not touched.
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          DecimalUtil.ceiling( i, vector[i], outputColVector );
        }
      }
      else
      {

        for (int i = 0; i != n; i++) {
          DecimalUtil.ceiling( i, vector[i], outputColVector );
        }
      }
    }
    else
    {
      if ( batch.selectedInUse )
      {

        for (int j = 0; j != n; j++) {
          int i = selected[j];
          DecimalUtil.ceiling( i, vector[i], outputColVector );
          // Null flags are copied row by row here because the selected rows need not be
          // contiguous.
          outputIsNull[ i ] = inputIsNull[ i ];
        }
      }
      else
      {

        for (int i = 0; i != n; i++) {
          DecimalUtil.ceiling( i, vector[i], outputColVector );
        }
        // With no selection the live rows are 0..n-1, so one arraycopy of n flags matches the loop
        // above.
        System.arraycopy( inputIsNull, 0, outputIsNull, 0, n );
      }
    }
  }

  @Override
  public int getColumnNo()
  {
    return outputColumnNo;
  }

  @Override
  public void dumpExtraInfo( final XQETrace trace, final boolean includeRuntimeSpecifics )
  {
    // Only the two column indices are traced; this class does not report a dataType.
    trace.attribute( "columnNo", columnNo );
    trace.attribute( "outputColumnNo", outputColumnNo );
  }

  @Override
  public void capture( final PlanningEnvironment env, final Element inputNode )
  {
    // Reads only columnNo and outputColumnNo before super.capture; a missing or non-numeric
    // attribute makes Integer.valueOf throw NumberFormatException.
    columnNo = Integer.valueOf( inputNode.attributeValue( "columnNo" ) ).intValue();
    outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();
    super.capture( env, inputNode );
  }
}
