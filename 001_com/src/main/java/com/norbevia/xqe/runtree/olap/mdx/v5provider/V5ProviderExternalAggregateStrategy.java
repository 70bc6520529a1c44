/*
 * Declares the steps that an external aggregate strategy built on V5 queries must supply. These
 * are finding aggregate levels, running a base set into a value table and mapping hierarchy names
 * to indexes. Subclasses also build selection combinations from shifted sets and turn each
 * combination into a named query.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.List;

import org.apache.commons.collections.map.MultiValueMap;

public abstract class V5ProviderExternalAggregateStrategy extends V5ProviderQueryStrategy 
	implements  IExternalAggregateStrategy
{
	public abstract void getAggregateLevels(Set shiftedSet);
	
	public abstract void executeBaseSet(Set[] shiftedSets, Value[] baseTable);
	
	public abstract HashMapObjectInt<String> getHierToIndexMap(Cube cube);
	
	public abstract List<List<Object>> getSelectionCombinations(Set[] shiftedSets, MultiValueMap dimensionsMap);
	
	public abstract V5ProviderQuery combinationToV5Query(int queryIndex, List<Object> v5Sel);
	
	/**
	 * Names queries by position; for example, index 3 gives "Query3". Distinct indexes therefore
	 * give distinct names.
	 */
	public String indexToQueryName(int queryIndex)
	{
		return "Query"+queryIndex;
	}
	
	public Value[] execute(InterpreterContext interpreterContext, Set[] aggSets) throws ExternalAggregateStrategyException
	{

		return null;
	}
	
}
