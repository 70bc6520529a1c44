/*
 * Fills a double output column with pseudo-random values from one java.util.Random held by each
 * instance. The constructor seeds it with a fixed default, and subclasses reseed through setSeed
 * after calling it, so two instances built with the same seed give the same sequence. evaluate
 * reads no input column and writes only the output column. capture restores the output column
 * number from the attribute that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Random;

import org.dom4j.Element;

public class XVectorRandom extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private Random random = new Random(); //has to be serializable

    private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";

    /**
     * Seed applied in the constructor, before any subclass replaces it through setSeed.
     */
    private static final long DEFAULT_SEED = 12347L;

    private int outputColumnNo;

    public XVectorRandom(int inOutputColumnNo)
    {
        outputColumnNo = inOutputColumnNo;
        setSeed(DEFAULT_SEED);
    }

    protected void setSeed(long seed)
    {
        random.setSeed(seed);
    }

    @Override
    public int getType()
    {
        return -1;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        DoubleColumnVector outputColumnVector = ((DoubleColumnVector)batch.columns[outputColumnNo]);

        outputColumnVector.isRepeating = false;
        outputColumnVector.noNulls = false;
        // Loops over the whole array length, not batch.size or the selected rows, so each call
        // draws vector.length values from the generator.
        for ( int i = 0; i < outputColumnVector.vector.length; i++ )
        {
            outputColumnVector.vector[i] = random.nextDouble();
            outputColumnVector.isNull[i] = false;
        }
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

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}
