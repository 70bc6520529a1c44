package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;

import java.util.List;

/**
 * RelationalCrosstab query strategy, extends the DMRQueryStrategy and just overrides the execute
 * method to build the result set. Depending on the cube's storage type, either all cells of
 * the cube are added, or the tuples of the CrossJoinedSet are walked in dimension order and
 * their values are looked up in the cube.
 */
public class RelationalCrosstabQueryStrategy extends DMRQueryStrategy
{

	/**
	 * Override of the execute method.
	 *
	 * @param cjSet Cross joined set.
	 * @param resultSet Result set to fill.
	 */
	@Override
	public void execute( CrossJoinedSet cjSet, IResultSet resultSet ) 
		throws InterpreterException
	{
        // nothing to add for an empty set
		if (cjSet.size() != 0L)
        {
        	// getCube must return a RelationalCrosstabCube, or the cast throws.
        	RelationalCrosstabCube cube = (RelationalCrosstabCube)getCube();
        	int type = cube.getStorageType();  
        	// Storage type 0 adds every cell the cube holds, no matter which tuples the
        	// cross-joined set contains.
        	if( type == 0){
            	List<TupleValue> allCells = cube.getAllCells();
            	for(TupleValue tupleValue : allCells ){
            		resultSet.addCell(tupleValue.getTuple(),tupleValue.getCell());
            	}
            }else{
	        	List<IDimension> dimensions = cube.getDimensions();
	        	// Tuples are walked in the cube's dimension order, so each tuple's members line up
	        	// with how the cube looks them up.
	        	IIterator it2 = cjSet.dimensionOrderedIterator(dimensions.toArray(new Dimension [dimensions.size()]));
	        	while(it2.hasNext()){
	            	Tuple t = (Tuple)it2.next();
	            	Value value = null;
	            	// Only storage type 1 looks up values; for any other non-zero type no cells
	            	// are added.
	            	if( type == 1){
	            		value = cube.getValue(t,false);
	            	}
	            	// Tuples without a value are skipped, so the result set holds only cells that
	            	// exist.
	            	if(value!=null){
	                	resultSet.addCell(t,new Cell( value));
	            	}
	        	}
            }      
        }
	}
}
