/*
 * Evaluates a less-than test between two string columns of a row batch. For each row it writes 1
 * into a long output column where the left string orders before the right under the context's
 * collator, and 0 otherwise. evaluate branches first on which inputs may hold nulls, then on which
 * inputs are repeating (one value in slot 0 standing for every row), then on whether the batch's
 * selected index list is in use, giving sixteen nullability-and-repetition branches. A null on
 * either side writes 0. Column numbers come from the constructor or from capture, which reads the
 * same attribute names that dumpExtraInfo writes.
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

public class XVectorStringColumnLessThanStringColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    /**
     * Index into batch.columns of the left operand; it must name a StringColumnVector or the cast
     * in evaluate throws ClassCastException.
     */
    private int colNum1;
    private int colNum2;
    /**
     * Index of the LongColumnVector that receives the 0/1 results; getColumnNo returns it so later
     * expressions can find the result column.
     */
    private int outputColumnNo;

    public XVectorStringColumnLessThanStringColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        // Base-class evaluation runs before anything is read from the batch, and it runs even when
        // the batch is empty.
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch leaves the output vector and its repeating flag untouched.
        if (n == 0) {
            return;
        }
        // The collator is fetched from the data context on every call, so ordering follows
        // whatever collator that context carries.
        Collator collator = context.getLocalCollator();
        int[] selected = batch.selected;
        StringColumnVector inputColVector1 = (StringColumnVector) batch.columns[colNum1];
        StringColumnVector inputColVector2 = (StringColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] nullPos1 = inputColVector1.isNull;
        boolean[] nullPos2 = inputColVector2.isNull;
        String[] vector1 = inputColVector1.vector;
        String[] vector2 = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // Reset up front so that only two kinds of branch mark the output as one repeated value:
        // those where both inputs are constant, and those where a constant side is null. Every
        // other path writes per-row slots.
        outputColumnVector.isRepeating = false;

        if (inputColVector1.noNulls && inputColVector2.noNulls) {
            // Both inputs repeating: one comparison of slot 0 against slot 0 answers every row, so
            // only outputVector[0] is written and the output is flagged repeating.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
               
                if (StringUtil.compare(collator , vector1[0], vector2[0]) < 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColVector1.isRepeating) {
                // With selectedInUse, only the first n entries of selected are live row indexes.
                // For example, n = 2 and selected = {2, 5} writes outputVector[2] and
                // outputVector[5] and leaves every other slot as it was.
                if (batch.selectedInUse) {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator , vector1[0], vector2[i]) < 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    // Without a selection, the first n physical rows are all live.
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator , vector1[0], vector2[i]) < 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else if (inputColVector2.isRepeating) {
                if (batch.selectedInUse) {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator , vector1[i], vector2[0]) < 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator , vector1[i], vector2[0]) < 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                // Neither side repeats: each live row compares its own pair vector1[i] and
                // vector2[i].
                if (batch.selectedInUse) {
                    for(int j = 0; j != n; j++) {
                     int i = selected[j];
                         if (StringUtil.compare(collator , vector1[i], vector2[i]) < 0) {
                              outputVector[i] = 1;
                         } else {
                              outputVector[i] = 0;
                         }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                         if (StringUtil.compare(collator , vector1[i], vector2[i]) < 0) {
                              outputVector[i] = 1;
                         } else {
                              outputVector[i] = 0;
                         }
                    }
                }
            }
        } else if (inputColVector1.noNulls) {
            
            // Only the right side may hold nulls. Here both repeat: a null in the right's slot 0
            // forces 0 for every row, and the && short-circuits, so StringUtil.compare never sees
            // that slot.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
                outputColumnVector.isRepeating = true;
                if (!nullPos2[0] && StringUtil.compare(collator, vector1[0], vector2[0]) < 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            } else if (inputColVector1.isRepeating) {
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        // A null right value counts as not less-than, so the row gets 0 without a
                        // comparison.
                        if(!nullPos2[i]) {
                              if (StringUtil.compare(collator , vector1[0], vector2[i]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                  outputVector[i] = 0;
                             }
                        } else {
                           outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if(!nullPos2[i]) {
                            if (StringUtil.compare(collator , vector1[0], vector2[i]) < 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else if (inputColVector2.isRepeating) {
                // A repeating right side that is null makes every row 0, so one slot plus the
                // repeating flag replaces the loop.
                if(nullPos2[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                } else {
                    // The right's slot 0 is known non-null here and the left has no nulls, so the
                    // loop needs no per-row null check.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (StringUtil.compare(collator , vector1[i], vector2[0]) < 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                              if (StringUtil.compare(collator , vector1[i], vector2[0]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                  outputVector[i] = 0;
                              }
                        }
                    }
                }
            } else {
                if (batch.selectedInUse) {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        if(!nullPos2[i]) {
                             if (StringUtil.compare(collator, vector1[i], vector2[i]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                  outputVector[i] = 0;
                              }
                        } else {
                             outputVector[i] = 0;
                        }
                    }
                } else {
                  for(int i = 0; i != n; i++) {
                     if (!nullPos2[i]) {
                         if (StringUtil.compare(collator, vector1[i], vector2[i]) < 0) {
                              outputVector[i] = 1;
                         } else {
                              outputVector[i] = 0;
                         }
                     } else {
                          outputVector[i] = 0;
                     }
                  }
                }
            }
        } else  if (inputColVector2.noNulls) {
             
            // This mirrors the previous block with only the left side nullable, so nullPos1 is
            // consulted instead of nullPos2.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
                if(!nullPos1[0] && StringUtil.compare(collator ,vector1[0], vector2[0]) < 0) {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                } else {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColVector1.isRepeating) {
                 // A null constant left value makes every row 0, written once in slot 0 with the
                 // repeating flag set.
                 if(nullPos1[0]) {
                     outputVector[0] = 0;
                     outputColumnVector.isRepeating = true;
                } else {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                             int i = selected[j];
                             if (StringUtil.compare(collator, vector1[0], vector2[i]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                  outputVector[i] = 0;
                             }
                        }
                    } else {
                         for(int i = 0; i != n; i++) {
                              if (StringUtil.compare(collator, vector1[0], vector2[i]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                   outputVector[i] = 0;
                              }
                          }
                    }
                }
            } else if (inputColVector2.isRepeating) {
                 // The right is constant and non-null, so only the left's per-row null flag
                 // decides whether the comparison runs.
                 if (batch.selectedInUse) {
                      for(int j = 0; j != n; j++) {
                          int i = selected[j];
                          if(!nullPos1[i]) {
                              if (StringUtil.compare(collator,vector1[i], vector2[0]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                  outputVector[i] = 0;
                              }
                          } else {
                              outputVector[i] = 0;
                          }
                     }
                } else {
                     for(int i = 0; i != n; i++) {
                         if(!nullPos1[i]) {
                              if (StringUtil.compare(collator,vector1[i], vector2[0]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                   outputVector[i] = 0;
                              }
                         } else {
                            outputVector[i] = 0;
                         }
                    }
                 }
            } else {
                if (batch.selectedInUse) {
                     for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        if(!nullPos1[i]) {
                    	    if (StringUtil.compare(collator,vector1[i], vector2[i]) < 0) {
                                 outputVector[i] = 1;
                             } else {
                                  outputVector[i] = 0;
                             }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                         if(!nullPos1[i]) {
                              if (StringUtil.compare(collator,vector1[i], vector2[i]) < 0) {
                                  outputVector[i] = 1;
                              } else {
                                  outputVector[i] = 0;
                              }
                         } else {
                              outputVector[i] = 0;
                         }
                   }
               }
           }
        } else {      // both input columns are nullable
            // Both sides nullable: a row yields 1 only when neither value is null and the left
            // orders first.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
                if (!nullPos1[0] && !nullPos2[0] && StringUtil.compare(collator , vector1[0], vector2[0]) < 0) {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                } else {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                }
            } else if (inputColVector1.isRepeating) {
                // A null constant left short-circuits the whole batch to 0; otherwise only the
                // right side's per-row null flags matter.
                if (nullPos1[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                } else {
                    if (batch.selectedInUse) {
                        int newSize = 0;
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!nullPos2[i]) {
                                if (StringUtil.compare(collator , vector1[0], vector2[i]) < 0) {
                                    outputVector[i] = 1;
                                } else {
                                    outputVector[i] = 0;
                                }
                            }else {
                                 outputVector[i] = 0;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if(!nullPos2[i]) {
                                 if (StringUtil.compare(collator , vector1[0], vector2[i]) < 0) {
                                      outputVector[i] = 1;
                                 } else {
                                     outputVector[i] = 0;
                                 }
                            } else {
                                 outputVector[i] = 0;
                            }
                        }
                   }
              }
           } else if (inputColVector2.isRepeating) {
              // Symmetric case: a null constant right value makes every row 0.
              if (nullPos2[0]) {
                  outputVector[0] = 0;
                  outputColumnVector.isRepeating = true;
              } else {
                  if (batch.selectedInUse) {
                      for(int j = 0; j != n; j++) {
                          int i = selected[j];
                          if (!nullPos1[i]) {
                              if (StringUtil.compare(collator , vector1[i], vector2[0]) < 0) {
                                    outputVector[i] = 1;
                              } else {
                                    outputVector[i] = 0;
                              }
                          } else {
                              outputVector[i] = 0;
                           }
                      }
                  } else {
                      for(int i = 0; i != n; i++) {
                          if (!nullPos1[i]) {
                              if (StringUtil.compare(collator , vector1[i], vector2[0]) < 0) {
                                       outputVector[i] = 1;
                              } else {
                                       outputVector[i] = 0;
                              }
                          } else {
                              outputVector[i] = 0;
                          }
                     }
                  }
                }
            } else {
               if (batch.selectedInUse) {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // Both per-row flags are checked before comparing. For example, a left "a"
                        // with a right null gives 0, and so does null against null.
                        if (!nullPos1[i] && !nullPos2[i]) {
                            if (StringUtil.compare(collator , vector1[i], vector2[i]) < 0) {
                                outputVector[i] = 1;
                            } 
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                             outputVector[i] = 0;
                        }
                   }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i] && !nullPos2[i]) {
                            if (StringUtil.compare(collator , vector1[i], vector2[i]) < 0) {
                                  outputVector[i] = 1;
                            } else {
                                  outputVector[i] = 0;
                            }
                       } else {
                           outputVector[i] = 0;
                       }
                   }
                }
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // These attribute names are the ones capture reads back, so renaming one side without the
        // other breaks restoring the expression from a plan.
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Restores column numbers from the plan element. A missing attribute makes attributeValue
        // return null, and Integer.valueOf then throws NumberFormatException.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        // The base class captures its own state only after the three column numbers are set.
        super.capture(env, inputNode);
    }
}
