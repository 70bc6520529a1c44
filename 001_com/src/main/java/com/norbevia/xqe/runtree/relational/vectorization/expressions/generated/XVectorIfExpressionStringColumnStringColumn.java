/*
 * Evaluates a row-wise if/then/else over one batch: a long condition column picks, for each row,
 * either a then string column or an else string column, and the chosen string and its null flag go
 * into an output string column. evaluate runs the parent's evaluate first and returns at once on
 * an empty batch. A repeating condition is handled by copying one whole input column. Otherwise
 * the code branches on which columns report noNulls, which of then/else repeat, and whether a
 * selection array is in use, so each loop reads only the arrays it needs. getColumnNo reports the
 * output column, and dumpExtraInfo writes the four column indices to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Holds only four column indices and keeps no per-batch state in fields, so the same instance can
 * evaluate one batch after another; all value and null arrays come from the batch passed to
 * evaluate.
 */
public class XVectorIfExpressionStringColumnStringColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Attribute names for the then and else indices in the trace output; the condition and output
     * indices use inline literal names in dumpExtraInfo instead.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

    /**
     * Index in batch.columns of the condition column, which evaluate casts to LongColumnVector; it
     * is filled from the constructor's conditionColumnNo parameter and traced under the name
     * columnNo.
     */
    private int columnNo;
    /**
     * Index of the string column whose value a row takes when its condition is non-null and
     * exactly 1.
     */
    private int thenColumnNo;
    /**
     * Index of the string column whose value a row takes in every other case, including a NULL
     * condition.
     */
    private int elseColumnNo;
    /**
     * Index of the column that evaluate writes: its vector, isNull, noNulls and isRepeating are
     * all set there, and getColumnNo returns this index.
     */
    private int outputColumnNo;

    /**
     * Stores the four indices as given, with no range or type check; a bad index or a column of
     * the wrong vector type only shows up on the first call to evaluate, as an array index or cast
     * exception.
     */
    public XVectorIfExpressionStringColumnStringColumn(int conditionColumnNo, int thenColumnNo, int elseColumnNo, int outputColumnNo) {
        this.columnNo = conditionColumnNo;
        this.thenColumnNo = thenColumnNo;
        this.elseColumnNo = elseColumnNo;
        this.outputColumnNo = outputColumnNo;
    }
    /**
     * Leaves all four column indices at their default of 0.
     */
    public XVectorIfExpressionStringColumnStringColumn()
    {
    }
    
    /**
     * For each row i in the batch, the output gets then[i] when the condition is non-null and
     * equals 1, and else[i] otherwise, reading slot 0 instead of slot i for any input that
     * repeats. Only rows in the batch are written (0..n-1, or the slots listed in batch.selected),
     * so other output slots keep whatever they held before.
     */
    @Override
    public void evaluate(XDataContext context,XVectorRowBatch batch) {
      // The parent's evaluate runs before any column of this batch is read, so whatever it does to
      // the batch is visible to the casts and loops below.
      super.evaluate(context, batch);
      int n = batch.size;
  
      // With no rows, the method returns before the output's noNulls and isRepeating are touched,
      // so those flags keep their values from the previous batch; the return also keeps the
      // repeating-condition branch from reading slot 0 of an empty batch.
      if (n == 0) {
        return;
      }
  
      // The casts fix the column types this expression needs: a long condition and string then,
      // else and output columns; a mismatch throws here, before any output slot is written.
      LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
      StringColumnVector thenColumnVector = (StringColumnVector) batch.columns[thenColumnNo];
      StringColumnVector elseColumnVector = (StringColumnVector) batch.columns[elseColumnNo];
  
      StringColumnVector outputColumnVector = (StringColumnVector) batch.columns[outputColumnNo];
      // Local references to the column arrays keep the loops from reloading fields on every row;
      // they are the same arrays, so writes to outputVector land in the output column.
      long[] conditionVector = conditionColumnVector.vector;
      String[] thenVector = thenColumnVector.vector;
      String[] elseVector = elseColumnVector.vector;
      String[] outputVector = outputColumnVector.vector;
  
      // sel is meaningful only when batch.selectedInUse is true, and the loops below read just its
      // first n entries.
      int[] sel = batch.selected;
      // The isNull arrays are consulted only in branches where the matching column's noNulls is
      // false; for example, conditionIsNull is never read while the condition reports noNulls.
      boolean[] conditionIsNull = conditionColumnVector.isNull;
      boolean[] thenValueIsNull = thenColumnVector.isNull;
      boolean[] elseValueIsNull = elseColumnVector.isNull;
      boolean[] outputIsNull = outputColumnVector.isNull;
  
      // Repeating then/else values get copied to individual output vector locations with selection. (The output column vector
      // itself will never be repeating since more than 1 row goes in).
      outputColumnVector.noNulls = (thenColumnVector.noNulls && elseColumnVector.noNulls);
      // Clearing isRepeating matters because the loops below fill each row's own slot; a stale
      // true would make readers of the output look only at slot 0.
      outputColumnVector.isRepeating = false;
      
      
  
      // When the condition repeats, only entry 0 is read, and it decides for the whole
      // batch. The chosen column is then copied wholesale for the selected rows, so none of the
      // per-row loops below run.
      if (conditionColumnVector.isRepeating==true)
      { //There is only 1 choice, and there is no reason to vectorize any more.
        // Short-circuiting means conditionIsNull[0] is read only when the condition may hold
        // nulls. Examples: noNulls false with conditionIsNull[0] true picks ELSE;
        // conditionVector[0] equal to 2 also picks ELSE, since only exactly 1 counts as true.
        if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0]==1)
        { //copy the THEN column for the selected rows
          // The copy is handed to the then column's copySelected, passing the selection flag, the
          // selection array, the row count and the output column, so the selected-versus-dense
          // choice is made there rather than here.
          thenColumnVector.copySelected(batch.selectedInUse, sel, n, outputColumnVector);
        }
        else //If the 0 index in the condition is not 1, the ELSE value applies to every row
        { //copy the ELSE column for the selected rows
          // The same call is made on the else column, so a NULL repeating condition and a non-1
          // value both end up copying the else column.
          elseColumnVector.copySelected(batch.selectedInUse, sel, n, outputColumnVector);
        }
        return;
      }
  
      /*
       * Do careful maintenance of NULLS.
       */
        if (conditionColumnVector.noNulls) {
          // In this whole branch the condition has no NULL entries, so each row's test is just
          // conditionVector[i] == 1 and conditionIsNull is never read.
          if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
            // The "then" and "else" columns have no NULL elements.
            
            
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
      
              // Both inputs repeat, so only slot 0 of each is read, and the output gets one of two
              // fixed strings per row.
              if (batch.selectedInUse) {
                // With a selection in use, j counts 0..n-1 and sel[j] gives the row slot; for n =
                // 3 and sel = {0, 4, 7}, only slots 0, 4 and 7 of the output are written.
                for(int j=0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              } else {
                // Without a selection the batch is dense, so rows 0..n-1 are written in order.
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              }
            } else if (thenColumnVector.isRepeating) {
              // Only the then column repeats: then rows read thenVector[0], while else rows read
              // their own slot of elseVector.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  
                  if (conditionVector[i] == 1) {
                    
                    outputVector[i] = thenVector[0];
                  } else {
                    
                    outputVector[i] = elseVector[i];
                  } 
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }
            } else if (elseColumnVector.isRepeating) {
              // Only the else column repeats, so else rows read elseVector[0] and then rows read
              // thenVector[i].
              if (batch.selectedInUse) {  
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];          
                  } else {
                    
                    outputVector[i] = elseVector[0];
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];
                  } else {
                    
                    outputVector[i] = elseVector[0];
                  }
                }
              }
            }  else {
              // Neither input repeats, so both are read at the row's own slot.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }
            }
          } else if (thenColumnVector.noNulls) {
            // Do not check col isNull entries when noNulls is true.
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
              // Here only the else column may hold NULLs, so every row that takes the else value
              // also copies the else null flag, from slot 0 because both inputs repeat.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];    
                  }
                }
              }
              else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];    
                  }
                }
              }
            } else if (thenColumnVector.isRepeating) {
              // The then column repeats and the else column does not, so else rows copy both value
              // and null flag from slot i.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i];    
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i];    
                  }
                }
              }
            } else if (elseColumnVector.isRepeating) {
              // The else column repeats, so each else row copies the value and null flag held in
              // slot 0 of the else column.
              if (batch.selectedInUse) {  
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];    
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0]; 
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];    
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];    
                  }
                }
              }
            }  else {
              // Neither input repeats; else rows copy value and null flag from their own slot i.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];    
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i]; 
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];    
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i];    
                  }
                }
              }
            }
          } else if (elseColumnVector.noNulls) {
            // Do not check col isNull entries when noNulls is true.
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
              // Here only the then column may hold NULLs, so the null flag is copied only for rows
              // that take the then value, from slot 0 because the then column repeats.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0]; 
                  } else {
                    outputVector[i] = elseVector[0];
                    
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0]; 
                  } else {
                    outputVector[i] = elseVector[0];
                    
                  }
                }
              }
            } else if (thenColumnVector.isRepeating) {
              // The then column repeats while the else column does not; then rows copy
              // thenValueIsNull[0] and else rows copy only the value at slot i.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];        
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];      
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }
            } else if (elseColumnVector.isRepeating) {
              // The else column repeats, so else rows read elseVector[0], while then rows copy
              // both value and null flag from their own slot.
              if (batch.selectedInUse) {  
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];        
                    outputIsNull[i] = thenValueIsNull[i];        
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];        
                    outputIsNull[i] = thenValueIsNull[i];    
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              }
            }  else {
              // Neither input repeats; then rows copy value and null flag from slot i, and else
              // rows copy only the value.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];        
                    outputIsNull[i] = thenValueIsNull[i];    
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];        
                    outputIsNull[i] = thenValueIsNull[i];    
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }
            }
          } else {
            // The condition has no NULLs but both inputs may, so every row copies the null flag of
            // whichever column it takes, using slot 0 for a repeating column and slot i otherwise.
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0]; 
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0]; 
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0]; 
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0]; 
                  }
                }
              }
            } else if (thenColumnVector.isRepeating) {
              // Only the then column repeats: then rows copy from slot 0 and else rows from slot
              // i, value and null flag alike.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];        
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i]; 
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];      
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i]; 
                  }
                }
              }
            } else if (elseColumnVector.isRepeating) {
              // Only the else column repeats: else rows copy value and null flag from slot 0, and
              // then rows from slot i.
              if (batch.selectedInUse) {  
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];        
                    outputIsNull[i] = thenValueIsNull[i];        
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];    
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];     
                    outputIsNull[i] = thenValueIsNull[i];  
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];  
                  }
                }
              }
            }  else {
              // Neither input repeats, so both value and null flag come from the row's own slot in
              // the chosen column.
              if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];        
                    outputIsNull[i] = thenValueIsNull[i]; 
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i]; 
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if (conditionVector[i] == 1) {
                    outputVector[i] = thenVector[i];      
                    outputIsNull[i] = thenValueIsNull[i]; 
                  } else {
                    outputVector[i] = elseVector[i];
                    outputIsNull[i] = elseValueIsNull[i]; 
                  }
                }
              }
            }
          }
        }
        
        // Condition may have NULL entries; a NULL condition takes the else value.
        
        
        else if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
      
          // The then and else columns have no NULL entries.
      
          if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
            // From here on the condition may hold NULLs, so each test checks conditionIsNull[i]
            // first; a row with conditionIsNull[i] true and conditionVector[i] equal to 1 still
            // takes the else value.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              } else {
                for(int i = 0; i != n; i++) {
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              }
          } else if (thenColumnVector.isRepeating) {
            // The then column repeats and neither input has NULLs, so only values are copied: slot
            // 0 for then rows and slot i for else rows.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                } else {
                  outputVector[i] = elseVector[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                } else {
                  outputVector[i] = elseVector[i];
                }
              }
            }
          } else if (elseColumnVector.isRepeating) {
            // The else column repeats and neither input has NULLs: else rows read elseVector[0]
            // and then rows read thenVector[i].
            if (batch.selectedInUse) {  
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];    
                } else {
                  outputVector[i] = elseVector[0];
                }
              }
            } else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];    
                } else {
                  outputVector[i] = elseVector[0];
                }
              }
            }
          }  else {
            // Neither input repeats or holds NULLs; a row whose condition is NULL or not 1 takes
            // elseVector[i].
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];    
                } else {
                  outputVector[i] = elseVector[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];    
                } else {
                  outputVector[i] = elseVector[i];
                }
              }
            }
          }
        } else if (thenColumnVector.noNulls) {
      
          // The then column has no NULL entries.
          
          if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
            
            // Only the else column may be NULL here, so null flags are copied only for else rows,
            // which include rows whose condition is NULL.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                 
              if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];
                  }
                }
              }
              else {
                for(int i = 0; i != n; i++) {
                  
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                    

                    
                    outputVector[i] = thenVector[0];
                  } else {
                    outputVector[i] = elseVector[0];
                    outputIsNull[i] = elseValueIsNull[0];
                  }
                }
              }
          } else if (thenColumnVector.isRepeating) {
            // The then column repeats: then rows read slot 0, and else rows copy value and null
            // flag from slot i.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }
          } else if (elseColumnVector.isRepeating) {
            // The else column repeats, so every row that fails the test, including a
            // NULL-condition row, copies elseVector[0] and elseValueIsNull[0].
            if (batch.selectedInUse) {  
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i]) &&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                } else {
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }
              }
            } else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i]) && (conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                } else {
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }
              }
            }
          }  else {
            // Neither input repeats; failing rows copy the else value and null flag from slot i.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if (!conditionIsNull[i]&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i]&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }
          }
        } else if (elseColumnVector.noNulls) {
      
          // The else column has no NULL entries.
      
          if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
            // Only the then column may be NULL here, so the null flag is copied only for rows
            // whose condition is non-null and equal to 1.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                outputVector[i] = thenVector[0];
                      outputIsNull[i] = thenValueIsNull[0];
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];
                  } else {
                    outputVector[i] = elseVector[0];
                  }
                }
              }
          } else if (thenColumnVector.isRepeating) {
            // The then column repeats: passing rows copy thenVector[0] and thenValueIsNull[0], and
            // failing rows copy only elseVector[i].
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                  int i = sel[j];
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }  else {
                for(int i = 0; i != n; i++) {
                  if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                    outputVector[i] = thenVector[0];
                    outputIsNull[i] = thenValueIsNull[0];
                  } else {
                    outputVector[i] = elseVector[i];
                  }
                }
              }
          } else if (elseColumnVector.isRepeating) {
            // The else column repeats: failing rows read elseVector[0], while passing rows copy
            // the then value and null flag from slot i.
            if (batch.selectedInUse) {  
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[0];
                }
              }
            } else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[0];
                }
              }
            }
          }  else {
            // Neither input repeats; passing rows copy the then value and null flag from slot i,
            // and failing rows copy only the else value.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[i];
                }
              }
            }
          }
            
        } else {
      
          // Both the then and else columns may have NULL entries.
      
          if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
            // No column reports noNulls, so every row copies both the value and the null flag of
            // whichever input it takes, and slot 0 is read from both because both repeat.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                } else {
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }
              }
            }
            else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                } else {
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }
              }
            }
          } else if (thenColumnVector.isRepeating) {
            // Only the then column repeats: passing rows copy from slot 0 and failing rows from
            // slot i, value and null flag alike.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }
          } else if (elseColumnVector.isRepeating) {
            // Only the else column repeats: failing rows copy value and null flag from slot 0 of
            // the else column, and passing rows from slot i of the then column.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }
              }
            } else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }
              }
            }
          }  else {
            // This is the most general loop: nothing repeats and any column may be NULL, so the
            // condition's null flag, the condition value and both inputs' null flags are read per
            // row.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }  else {
              for(int i = 0; i != n; i++) {
                if ((!conditionIsNull[i])&&(conditionVector[i] == 1)) {
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                } else {
                    
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }
              }
            }
          }
        }
      }

    /**
     * Returns the output column index, not the condition index that the columnNo field holds.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

  @Override
  public void dumpExtraInfo(XQETrace trace,
                            boolean includeRuntimeSpecifics) {
      // dataType is an inherited field and is traced first, followed by the four column indices.
      trace.attribute("dataType", dataType.toString());
      // The trace name columnNo carries the condition column index, matching the field name rather
      // than the constructor's conditionColumnNo parameter.
      trace.attribute("columnNo", columnNo);
      // The then and else indices are traced under the shared constant names declared at the top
      // of the class.
      trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
      trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
      // The output index is traced last, and it is the same value that getColumnNo returns.
      trace.attribute("outputColumnNo", outputColumnNo);
  }        
}
