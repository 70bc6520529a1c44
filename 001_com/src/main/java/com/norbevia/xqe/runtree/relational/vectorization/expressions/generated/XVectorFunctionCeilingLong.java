/*
 * Produces the ceiling of a long column into another long column of the batch. A long is already
 * integral, so each live value is copied as it is, with no rounding or conversion to double.
 * Column indices come from the constructor or from capture, and evaluate runs once per batch.
 * evaluate chooses between a repeating path, no-null loops and nullable loops, with or without a
 * selection, and sets the output's format id from an "Undefined" label only while it has none.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Vectorized instruction expression to evaluate <ceiling/> on a long vector.
 */
public class XVectorFunctionCeilingLong extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Index in batch.columns of the long column that is read.
   */
  private int columnNo;
  /**
   * Index in batch.columns of the long column that is written; getColumnNo returns it.
   */
  private int outputColumnNo;

  /**
   * Create an XVectorFunctionCeilingLong expression.
   *
   * @param inColumnNo inputColumn
   * @param inOutputColumnNo outputColumn
   */
  public XVectorFunctionCeilingLong( final int inColumnNo, final int inOutputColumnNo )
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
    if ( n == 0 ) {
      // A batch of size zero returns at once, so no cast happens and no flag changes.
      return;
    }
    final int[] selected = batch.selected;
    final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[ columnNo ];
    final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[ outputColumnNo ];
    // The output format id is derived only while it still equals INVALID_FORMAT_FID; once set, it
    // stays the same across batches.
    if ( outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID )
    {
      outputColumnVector.setFormatID( "Undefined",
                                      inputColumnVector.getFormatId() );
    }
    final boolean[] inputIsNull = inputColumnVector.isNull;
    final boolean[] outputIsNull = outputColumnVector.isNull;
    // Copying noNulls and isRepeating keeps the output's null and repeat layout in line with the
    // values copied below.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    final long[] vector = inputColumnVector.vector;
    final long[] outputVector = outputColumnVector.vector;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    if ( inputColumnVector.isRepeating )
    {
      // A long is already integral, so its ceiling is the value itself, kept exact at any magnitude.
      outputVector[ 0 ] = vector[ 0 ];
      // The repeated value's null flag goes along with it, so a repeating null input gives a
      // repeating null output.
      outputIsNull[ 0 ] = inputIsNull[ 0 ];
    }
    else if ( inputColumnVector.noNulls )
    {
      if ( batch.selectedInUse )
      {


        // Only the row indices listed in selected[0..n-1] are copied; for selected = {3} and n =
        // 1, only row 3 changes.
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // For example -7 stays -7 and Long.MAX_VALUE stays exact, which would not hold if the
          // value went through a double.
          outputVector[i] = vector[i];
        }
       }
      else
      {

        for (int i = 0; i != n; i++) {
          outputVector[i] = vector[i];
        }
      }
    }
    else
    {
      if ( batch.selectedInUse )
      {

        for (int j = 0; j != n; j++) {
          int i = selected[j];
          outputVector[i] = vector[i];
          // The selected rows may be scattered, so their null flags are copied one by one together
          // with the values.
          outputIsNull[i] = inputIsNull[i];
        }
      }
      else
      {

        for (int i = 0; i != n; i++) {
          outputVector[i] = vector[i];
        }

        // With no selection the live rows are 0..n-1, so System.arraycopy moves their n null flags
        // in one step.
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
    // The trace includes dataType.toString(), which requires dataType to have been set.
    trace.attribute( "dataType", dataType.toString() );
  }

  @Override
  public void capture( final PlanningEnvironment env, final Element inputNode )
  {
    // Parses dataType and the two column indices before delegating to super.capture; an absent
    // dataType attribute makes attribute() return null, so getValue throws.
    dataType = DataTypeFactory.getType( inputNode.attribute( "dataType" ).getValue() );
    columnNo = Integer.valueOf( inputNode.attributeValue( "columnNo" ) ).intValue();
    outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();

    super.capture( env, inputNode );
  }
}
