/*
 * Computes a row-by-row "not equal" test between two string columns of a row batch and writes 1 or
 * 0 into a long output column. evaluate picks a separate loop for each combination of three facts:
 * which inputs may hold nulls, which inputs are repeating (one value in slot 0 stands for every
 * row), and whether batch.selected lists the live rows. Strings are compared through
 * StringUtil.compare with the context's collator, and a row whose left or right value is null gets
 * 0. The three column indices come from the constructor or from capture, which reads the same
 * attribute names dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * Holds only three column indices. evaluate reads these fields and writes nothing back to them, so
 * nothing carries over from one batch to the next except what lands in the output column.
 */
public class XVectorStringColumnNotEqualsStringColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the left-hand input; the cast in evaluate requires that slot to
     * hold a StringColumnVector.
     */
    private int     colNum1;
    /**
     * Index of the right-hand string input, cast the same way as the left.
     */
    private int     colNum2;
    /**
     * Index of the LongColumnVector that gets 1 for unequal rows and 0 otherwise; getColumnNo also
     * returns it.
     */
    private int     outputColumnNo;

    /**
     * Stores the indices without checking them. A bad index shows up only in evaluate, as an
     * ArrayIndexOutOfBoundsException or a ClassCastException.
     */
    public XVectorStringColumnNotEqualsStringColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
    {
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    @SuppressWarnings("unused")
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // Runs before the size check, so the base-class step happens even for an empty batch.
        super.evaluate(context, batch);
        int n = batch.size;      
        // With no rows nothing is written, and the output's isRepeating flag keeps whatever the
        // previous batch left in it.
        if (n == 0) 
        {
          return;
        }
        
        // The collator is looked up again on every call, so each batch uses whichever collator the
        // context holds at that moment.
        Collator collator = context.getLocalCollator();

        // Read only when batch.selectedInUse is true. In that case selected[0..n) holds the row
        // positions to process, and output slots of rows not listed keep their old values.
        int[] selected = batch.selected;
        StringColumnVector inputColVector1 = (StringColumnVector) batch.columns[colNum1];
        StringColumnVector inputColVector2 = (StringColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        // isNull entries are read only for an input whose noNulls flag is false. For a repeating
        // input, only slot 0 is read.
        boolean[] nullPos1  = inputColVector1.isNull;
        boolean[] nullPos2  = inputColVector2.isNull;
        String[] vector1    = inputColVector1.vector;
        String[] vector2    = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        
        // We do not need to do a column reset since we are carefully changing the output.

        outputColumnVector.isRepeating = false;       // This has no repeating shortcuts in the output

        // isRepeating was cleared just above. The branches that settle on a single slot-0 answer
        // set it back to true, and every other branch writes one output slot per live row.
        if (inputColVector1.noNulls && inputColVector2.noNulls) 
        {
          // With both inputs repeating, one comparison decides every row, so only outputVector[0]
          // is written. Example: left "x" and right "y" give outputVector[0] = 1, and the output
          // is marked repeating for the whole batch.
          if (inputColVector1.isRepeating && inputColVector2.isRepeating) 
          {
            // All must be selected otherwise size would be zero
            
                if (StringUtil.compare(collator, vector1[0], vector2[0]) != 0) 
                {
                	outputVector[0] = 1;
                } 
                else 
                {
                	outputVector[0] = 0;
                }
             
            outputColumnVector.isRepeating = true;
          } 
          else if (inputColVector1.isRepeating) 
          {
        	  // Left side repeating: vector1[0] is compared against each live row of the right
        	  // column. Example with no selection, left "a" and right {"a", "b"}, n = 2: row 0
        	  // gets 0 and row 1 gets 1.
        	  int i;
        	  if (batch.selectedInUse) 
        	  {
        		  for (int j=0; j != n; j++) 
        		  {
                      // i is the real row position. The output is indexed by i, not by j, so the
                      // results line up with the input rows they came from.
                      i = selected[j];

                      if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
                      {
                    	  outputVector[i] = 1;
                      } 
                      else 
                      {
                    	  outputVector[i] = 0;
                      }
        		 }
        	 } 
        	 else 
        	 {
        		 for(i = 0; i != n; i++) 
        		 {

        			 if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
                     {
                    	 outputVector[i] = 1;
                     } 
                     else 
                     {
                    	 outputVector[i] = 0;
                     }
        		 }
        	 }
          } 
          else if (inputColVector2.isRepeating) 
          {
        	  // Mirror of the block above with the right side repeating: each live left value is
        	  // compared against vector2[0].
        	  int i;
        	  if (batch.selectedInUse) {
        		  for (int j=0; j != n; j++) {
        			  i = selected[j];

        			  if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
        			  {
        				  outputVector[i] = 1;
        			  } 
        			  else 
        			  {
        				  outputVector[i] = 0;
        			  }
        		  }
        	  } 
        	  else 
        	  {
        		  for(i = 0; i != n; i++) 
        		  {
        			  if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
        			  {
        				  outputVector[i] = 1;
        			  } 
        			  else 
        			  {
        				  outputVector[i] = 0;
        			  }
        		  }
        	  }
          } 
          else 
          {
        	  // Neither side repeating: row i of the left column is compared with row i of the
        	  // right column.
        	  int i;
        	  if (batch.selectedInUse) 
        	  {
        		  for (int j=0; j != n; j++) 
        		  {
        			  i = selected[j];

        			  if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
        			  {
        				  outputVector[i] = 1;
        			  } 
        			  else 
        			  {
        				  outputVector[i] = 0;
        			  }
        		  }
        	  } 
        	  else 
        	  {
        		  for(i = 0; i != n; i++) 
        		  {
        			  if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
        			  {
        				  outputVector[i] = 1;
        			  } 
        			  else 
        			  {
        				  outputVector[i] = 0;
        			  }
        		  }
        	  }
          }
        } 
        else 
        {       // there are NULLs present
          // Here the left column has no nulls, so only the right column's null flags can be set. A
          // null right value forces 0 for its row without calling the comparator.
          if (inputColVector1.noNulls) 
          {
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) 
            {
              // All must be selected otherwise size would be zero
            	outputColumnVector.isRepeating = true;
            	
                // The null test comes first in the condition, so compare is never reached with a
                // null right value.
                if (!nullPos2[0] && StringUtil.compare(collator, vector1[0], vector2[0]) != 0) 
                {
                	outputVector[0] = 1;
                } 
                else 
                {
                	outputVector[0] = 0;
                }
            } 
            else if (inputColVector1.isRepeating) 
            {
            	int i;
            	if (batch.selectedInUse) {
            		for (int j=0; j != n; j++) 
            		{
            			i = selected[j];
            			// A null right row gets 0, the same value an equal pair gets, so 0 in the
            			// output stands for both "equal" and "null".
            			if (!nullPos2[i]) 
            			{
            				if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
                            else 
                            {
                            	outputVector[i] = 0;
                            }
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	} 
            	else 
            	{
            		for(i = 0; i != n; i++) 
            		{
            			if (!nullPos2[i]) 
            			{
            				// only set data for non-null
            				if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
            				else 
            				{
            					outputVector[i] = 0;
            				}
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	}
              } 
            else if (inputColVector2.isRepeating) 
              {
            	  // A repeating null on the right decides every row. Only slot 0 is written, the
            	  // output is marked repeating, and the method returns before any per-row loop.
            	  if (nullPos2[0]) 
            	  {
                	outputVector[0] = 0;
                	outputColumnVector.isRepeating = true;
                	return;
            	  }
            	  // The right value is known to be non-null here and the left has no nulls, so the
            	  // loops below need no null test.
            	  int i;
            	  if (batch.selectedInUse) 
            	  {
                	for (int j=0; j != n; j++) 
                	{
                		i = selected[j];
                		if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
                		{
                			outputVector[i] = 1;
                		} 
                		else 
                		{
                			outputVector[i] = 0;
                		}
                	}
                } 
            	  else 
            	  {
                	for(i = 0; i != n; i++) 
                	{
                		if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
                		{
                			outputVector[i] = 1;
                		} 
                		else 
                		{
                			outputVector[i] = 0;
                		}
                	}
                }
              } 
            else 
              {
            	  // Both sides vary, and only the right column's null flags can be set, so each
            	  // row checks nullPos2[i] before comparing.
            	  int i;
            	  if (batch.selectedInUse) 
            	  {
                	for (int j=0; j != n; j++) 
                	{
                		i = selected[j];
                		if (!nullPos2[i]) 
                		{
                			if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
                			{
                				outputVector[i] = 1;
                			} 
                			else 
                			{
                				outputVector[i] = 0;
                			}
                      } 
          			else 
          			{
          				outputVector[i] = 0;
          			}
                	}
                } 
            	  else 
            	  {
                	for(i = 0; i != n; i++) 
                	{
                		if (!nullPos2[i]) 
                		{
                			// only set data for non-null
                			if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
                			{
                				outputVector[i] = 1;
                			} 
                			else 
                			{
                				outputVector[i] = 0;
                			}
                		} 
          			else 
          			{
          				outputVector[i] = 0;
          			}
                	}
                }
              }
          } 
          else if (inputColVector2.noNulls) 
          {
            // Reached when the left column may hold nulls and the right has none. The checks
            // mirror the previous block with the roles swapped, testing nullPos1 instead of
            // nullPos2.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) 
            {
              // All must be selected otherwise size would be zero
            	if (nullPos1[0] || StringUtil.compare(collator, vector1[0], vector2[0]) == 0) 
            	{
            		// A null left value or an equal pair gives slot 0 the value 0 for the whole
            		// batch and returns at once; any other case falls through to write 1.
            		outputVector[0] = 0;
            		outputColumnVector.isRepeating = true;
            		return;
            	}
            	outputVector[0] = 1;
            	outputColumnVector.isRepeating = true;
            } 
            else if (inputColVector1.isRepeating) 
            {
            	int i;
            	// A repeating null on the left makes every row 0, so the per-row loops are
            	// skipped.
            	if (nullPos1[0]) 
            	{
            		outputVector[0] = 0;
            		outputColumnVector.isRepeating = true;
            		return;
            	}
            	if (batch.selectedInUse) 
            	{
            		for (int j=0; j != n; j++) 
            		{
            			i = selected[j];
            			if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
            			{
            				outputVector[i] = 1;
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	} 
            	else 
            	{
            		for(i = 0; i != n; i++) 
            		{
            			if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
            			{
            				outputVector[i] = 1;
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	}
              } 
            else if (inputColVector2.isRepeating) 
              {
            	int i;
            	if (batch.selectedInUse) 
            	{
            		for (int j=0; j != n; j++) 
            		{
            			i = selected[j];
            			// The repeating right value has no nulls, so only the left row's null flag
            			// decides whether compare runs.
            			if (!nullPos1[i]) 
            			{
            				if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
                            else 
                            {
                            	outputVector[i] = 0;
                            }
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	} 
            	else 
            	{
            		for(i = 0; i != n; i++) 
            		{
            			if (!nullPos1[i]) 
            			{
            				// only set data for non-null
            				if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
            				else 
            				{
            					outputVector[i] = 0;
            				}
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	}
              } 
            else 
              {
            	  int i;
            	  if (batch.selectedInUse) 
            	  {
                	for (int j=0; j != n; j++) 
                	{
                		i = selected[j];
                		// Per-row null test on the left only, since the right column has no nulls
                		// in this branch.
                		if (!nullPos1[i]) 
                		{
                			if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
                			{
                				outputVector[i] = 1;
                			} 
                			else 
                			{
                				outputVector[i] = 0;
                			}
                		} 
          			else 
          			{
          				outputVector[i] = 0;
          			}
                	}
                } 
            	  else 
            	  {
                	for(i = 0; i != n; i++) 
                	{
                		if (!nullPos1[i]) 
                		{
                			// only set data for non-null
                			if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
                			{
                				outputVector[i] = 1;
                			} 
                			else 
                			{
                				outputVector[i] = 0;
                			}
                		} else 
          			{
          				outputVector[i] = 0;
          			}
                	}
                }
              }
          } 
          else 
          {   // neither input has no nulls
         
            // Both columns may hold nulls. With both repeating, a null in either slot 0 or an
            // equal pair gives 0 and anything else gives 1; the output is marked repeating in both
            // outcomes.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) 
            {
              // All must be selected otherwise size would be zero
            	if (nullPos1[0] ||
        			nullPos2[0] ||
        			StringUtil.compare(collator, vector1[0], vector2[0]) == 0) 
        		{
        			outputVector[0] = 0;
        			outputColumnVector.isRepeating = true;
            	}
            	else
            	{
            		outputVector[0] = 1;
            		outputColumnVector.isRepeating = true;
            	}
            } 
            else if (inputColVector1.isRepeating) 
            {
            	int i;
            	// If the repeating left value is null every row is 0, so one slot is written and
            	// the loops are skipped.
            	if (nullPos1[0]) 
            	{
            		outputVector[0] = 0;
            		outputColumnVector.isRepeating = true;
            		return;
            	}
            	if (batch.selectedInUse) 
            	{
            		int newSize=0;
            		for (int j=0; j != n; j++) 
            		{
            			i = selected[j];
            			// The left value is known to be non-null at this point, so only the right
            			// row's null flag decides whether compare runs.
            			if (!nullPos2[i]) 
            			{
            				if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
                            else 
                            {
                            	outputVector[i] = 0;
                            }
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	} 
            	else 
            	{
            		for(i = 0; i != n; i++) 
            		{
            			if (!nullPos2[i]) 
            			{
            				// only set data for non-null
            				if (StringUtil.compare(collator, vector1[0], vector2[i]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
            				else 
            				{
            					outputVector[i] = 0;
            				}
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	}
              } 
            else if (inputColVector2.isRepeating) 
              {
            	int i;
            	// Mirror of the left-repeating case: a null repeating right value ends the batch
            	// with a single repeating 0.
            	if (nullPos2[0]) 
            	{
            		outputVector[0] = 0;
            		outputColumnVector.isRepeating = true;
            		return;
            	}
            	if (batch.selectedInUse) 
            	{
            		for (int j=0; j != n; j++) 
            		{
            			i = selected[j];
            			// The right value is known to be non-null here, so only the left row's
            			// flag is tested.
            			if (!nullPos1[i]) 
            			{
            				if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
                            else 
                            {
                            	outputVector[i] = 0;
                            }
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	} 
            	else 
            	{
            		for(i = 0; i != n; i++) 
            		{
            			if (!nullPos1[i]) 
            			{
            				// only set data for non-null
            				if (StringUtil.compare(collator, vector1[i], vector2[0]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
            				else 
            				{
            					outputVector[i] = 0;
            				}
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	}
            } 
            else 
            {
            	int i;
            	if (batch.selectedInUse) 
            	{
            		for (int j=0; j != n; j++) 
            		{
            			i = selected[j];
            			// Both null flags are tested before comparing; a null on either side gives
            			// 0. Example: left {"a", null}, right {"b", "b"} gives {1, 0}.
            			if (!nullPos1[i] && !nullPos2[i]) 
            			{
            				if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
            				else 
            				{
            					outputVector[i] = 0;
            				}
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	} 
            	else 
            	{
            		for(i = 0; i != n; i++) 
            		{
            			if (!nullPos1[i] && !nullPos2[i]) 
            			{
            				if (StringUtil.compare(collator, vector1[i], vector2[i]) != 0) 
            				{
            					outputVector[i] = 1;
            				} 
            				else 
            				{
            					outputVector[i] = 0;
            				}
            			} 
            			else 
            			{
            				outputVector[i] = 0;
            			}
            		}
            	}
            }
          }
        }
        return;
    }

    /**
     * Returns the index of the column that evaluate fills with its 1/0 results.
     */
    public int getColumnNo() 
    {
      return outputColumnNo;
    }

    /**
     * Writes the three indices under the attribute names that capture reads back.
     * includeRuntimeSpecifics is not used here.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Parses the three indices from the attributes dumpExtraInfo writes, then hands off to the
     * base class. A missing or non-numeric attribute makes Integer.valueOf throw
     * NumberFormatException before super.capture runs.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        this.colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        this.colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}
