/*
 * Routes external aggregate evaluation to one of two strategies, chosen by whether the interpreter
 * context's cube is virtual. On each call, execute builds a fresh strategy through
 * getExternalAggregateStrategy, casts it to the matching concrete type and forwards every
 * argument. The three-argument form forwards a null map. Interpreter failures surface as
 * ExternalAggregateStrategyException.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualExternalAggregateStrategy;

import java.util.List;
import java.util.Map;

public class ROLAPAggregateStrategyDelegator implements IExternalAggregateStrategy 
{
    /**
     * Holds the strategy built by the latest getExternalAggregateStrategy call; each call replaces
     * it rather than reusing it.
     */
    IExternalAggregateStrategy aggrStrategy = null;
    
    /**
     * The cube must be a ROLAPCube, or the cast throws ClassCastException; virtual cubes get the
     * virtual strategy and all others the plain ROLAP one.
     */
    public IExternalAggregateStrategy getExternalAggregateStrategy(ICube cube)
    {
        if (((ROLAPCube) cube).isVirtual()) 
        {
            aggrStrategy = new ROLAPVirtualExternalAggregateStrategy();
        } 
        else 
        {
            aggrStrategy = new ROLAPExternalAggregateStrategy();
        }
        return aggrStrategy;
    }
    

  
    
    public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] aggSets, Map<com.norbevia.xqe.runtree.olap.mdx.interpreter.Set, List<List<Tuple>>> aggregateSetToContextTupleListListsMap) throws ExternalAggregateStrategyException 
    {
        try {
            ICube cube = interpreterContext.getCube();
            // The virtual test is repeated so that each branch can cast the returned strategy to
            // its concrete type; getExternalAggregateStrategy chooses by the same test, so the
            // cast always matches.
            if (((ROLAPCube) cube).isVirtual()){
                ROLAPVirtualExternalAggregateStrategy strategy = (ROLAPVirtualExternalAggregateStrategy) getExternalAggregateStrategy(cube);
                return strategy.execute(interpreterContext, aggHiers, aggSets, aggregateSetToContextTupleListListsMap);
            } else {
                ROLAPExternalAggregateStrategy strategy = (ROLAPExternalAggregateStrategy) getExternalAggregateStrategy(cube);
                return strategy.execute(interpreterContext, aggHiers, aggSets, aggregateSetToContextTupleListListsMap);
            }
        } 
        catch (InterpreterException ie) 
        {
            // Only InterpreterException is wrapped here, and it is kept as the cause.
            throw new ExternalAggregateStrategyException("ROLAPAggregateStrategyDelegator failure", ie);
        }
    }

	@Override
	public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets) throws ExternalAggregateStrategyException 
	{
		return execute(interpreterContext, aggHiers, aggSets, null);
	}
}
