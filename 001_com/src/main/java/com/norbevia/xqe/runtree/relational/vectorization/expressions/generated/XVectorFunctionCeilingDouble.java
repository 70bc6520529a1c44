/*
 * Writes StrictMath.ceil of each live row of a double column into another double column of the
 * same batch. The column indices come from the constructor or from capture, and evaluate runs per
 * batch after the superclass evaluate. evaluate branches on the input's isRepeating and noNulls
 * flags and on selectedInUse, so each case has its own loop, and it copies the input's flags onto
 * the output. The format id is filled in only while the output has none, using an "Undefined"
 * label.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Vectorized instruction expression to evaluate
 * <ceiling/> on a double vector
 */
public class XVectorFunctionCeilingDouble extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Input column index into batch.columns.
   */
  private int columnNo;
  /**
   * Output column index into batch.columns, also returned by getColumnNo.
   */
  private int outputColumnNo;

  /**
   * Create an XVectorFunctionCeilingDouble expression.
   *
   * @param inColumnNo input column number
   * @param inOutputColumnNo output column number
   */
  public XVectorFunctionCeilingDouble( final int inColumnNo, final int inOutputColumnNo )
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
    // Zero rows means nothing to compute, and the output keeps its earlier flags and format id.
    if ( n == 0 ) {
      return;
    }
    final int[] selected = batch.selected;
    final DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[ columnNo ];
    final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[ outputColumnNo ];
    // An output that already has a valid format id keeps it; otherwise the id is derived from
    // "Undefined" and the input's format id.
    if ( outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID )
    {
      outputColumnVector.setFormatID( "Undefined",
                                      inputColumnVector.getFormatId() );
    }
    final boolean[] inputIsNull = inputColumnVector.isNull;
    final boolean[] outputIsNull = outputColumnVector.isNull;
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    final double[] vector = inputColumnVector.vector;
    final double[] outputVector = outputColumnVector.vector;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    if ( inputColumnVector.isRepeating )
    {
      // A repeating input is rounded once in slot 0; for example ceil(-2.5) is -2.0, ceil(2.1) is
      // 3.0, and ceil(-0.5) is -0.0.
      outputVector[ 0 ] = StrictMath.ceil( vector[ 0 ] );
      outputIsNull[ 0 ] = inputIsNull[ 0 ];
    }
    else if ( inputColumnVector.noNulls )
    {
      if ( batch.selectedInUse )
      {


        // For selected = {1, 4} and n = 2, only rows 1 and 4 get a result, and every other slot
        // keeps what it held.
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // This no-null path writes no null flags, because the copied noNulls flag already tells
          // readers that every row is present.
          outputVector[i] = StrictMath.ceil( vector[i] );
        }
       }
      else
      {

        for (int i = 0; i != n; i++) {
          outputVector[i] = StrictMath.ceil( vector[i] );
        }
      }
    }
    else
    {
      if ( batch.selectedInUse )
      {

        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // Values under null rows are still rounded, but the null flag copied next to them marks
          // those rows null.
          outputVector[i] = StrictMath.ceil( vector[i] );
          outputIsNull[i] = inputIsNull[i];
        }
      }
      else
      {

        for (int i = 0; i != n; i++) {
          outputVector[i] = StrictMath.ceil( vector[i] );
        }
        // One block copy of the first n null flags replaces a per-row copy, since the unselected
        // live rows are 0..n-1.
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
    trace.attribute( "columnNo", columnNo );
    trace.attribute( "outputColumnNo", outputColumnNo );
    // A non-null dataType is required here, because toString is called on it.
    trace.attribute( "dataType", dataType.toString() );
  }

  @Override
  public void capture( final PlanningEnvironment env, final Element inputNode )
  {
    // The dataType and both column indices are parsed from the node before the superclass capture;
    // non-numeric index text makes Integer.valueOf throw NumberFormatException.
    dataType = DataTypeFactory.getType( inputNode.attribute( "dataType" ).getValue() );
    columnNo = Integer.valueOf( inputNode.attributeValue( "columnNo" ) ).intValue();
    outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();

    super.capture( env, inputNode );
  }
}
