/*
 * Fills a result set with made-up numbers. Each tuple of the cross-joined set gets one cell
 * holding a random double from the cube's generator, formatted with the default number format.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.ArrayList;
import java.util.List;

public class NoddyQueryStrategy extends QueryStrategy {
    
    private static final int LIMIT = 100000;
    private static final int HUNDRED = 100;

    public NoddyQueryStrategy(){}

    @Override
    public void execute(CrossJoinedSet cjs, IResultSet resultSet)  throws InterpreterException {
        
        
        long tupleCount = cjs.size();
        
        List<TupleValue> tupleValues = new ArrayList<TupleValue>((int)tupleCount);
        
        for (int i=0; i< tupleCount; i++){
            
            ITuple tupleToFetch = cjs.getTuple(i);
            
            // The draw lies between 0 and 99999 and is divided by 100, giving two decimals; for
            // example, a draw of 23456 becomes 234.56. getCube() must return a NoddyCube or the
            // cast throws.
            double value = ((NoddyCube)getCube()).getNextRandom(0, LIMIT) / (double)HUNDRED;
            Value v = DataValueFactory.createDoubleValue();
            v.set(value);
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            
            // Cells are numbered by the tuple's position in the set.
            resultSet.addCell(tupleToFetch, new Cell(i, v) );
            
        }
           
    }
    
}
