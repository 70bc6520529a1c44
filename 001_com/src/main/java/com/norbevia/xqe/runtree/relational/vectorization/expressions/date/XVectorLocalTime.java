/*
 * Fills an output timestamp column with the wall-clock time on each evaluation. The output column
 * number is carried through the trace by dumpExtraInfo and read back by capture.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * The local time is recalculated as part of the evaluate rather than compile,
 * so each evaluation returns the current time
 */
public class XVectorLocalTime extends XVectorExpression {
    
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";

    private int outputColumnNo;
    
   public XVectorLocalTime(int inOutputColumnNo)
    {
        outputColumnNo = inOutputColumnNo;
    }
    
    
    @Override
    public int getType() {
        return -1;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) 
    {
        // Only slot 0 is written, and marking the column repeating and null-free makes that one
        // value stand for every row. The batch size and selection are never read, and no children
        // are evaluated.
        TimestampColumnVector outputColumnVector = (TimestampColumnVector)batch.columns[outputColumnNo];
        outputColumnVector.isRepeating = true;
        outputColumnVector.noNulls = true;
        // The clock is read on each evaluate call, so different batches of one query can see
        // different times.
        outputColumnVector.vector[0].milliseconds = System.currentTimeMillis();
    }
    
    
    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }
     
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
    {
        trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, outputColumnNo);
    }
    
    /**
     * Reads back the attribute that dumpExtraInfo writes. A missing or non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
    }


}
