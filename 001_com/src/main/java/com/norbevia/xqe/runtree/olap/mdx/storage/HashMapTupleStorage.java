/*
 * Keeps one double per tuple in a HashMap keyed by Tuple equality. get throws
 * AggregationNotFoundException when the tuple is absent, so callers either test contains first or
 * catch it. increment adds to the stored value, and close empties the map.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.AggregationNotFoundException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;

import java.util.HashMap;

public class HashMapTupleStorage implements TupleStorage
{
	private HashMap<Tuple, Double> data;
	
	private final String mDataFileName; 

	public HashMapTupleStorage()
	{
        // The label is the class name, a space and this instance's hash code. The shown code never
        // opens a file with it.
        mDataFileName = getClass().getName() + " " + this.hashCode();
		data = new HashMap<Tuple,Double>();
	}
	
	public String getDataFileName()
	{
		return mDataFileName;
	}
	
    public boolean contains(Tuple tup)
    {
    	return data.containsKey(tup);
    }


    public double get(Tuple tup) throws AggregationNotFoundException
    {
    	Double v = data.get(tup);
    	if(v == null)
    	{
    		throw new AggregationNotFoundException("Tuple not found in storage.");
    	}
    	return v.doubleValue();
    }
    
    public void put(Tuple tup, double value)
    {
    	data.put(tup, new Double(value));
    }


    public void increment(Tuple tup, double value)
    {
    	// An absent tuple counts as 0.0. Two increments of 2.5 on a new tuple store 2.5 and then
    	// 5.0.
    	double v = 0.0;
    	if (data.containsKey(tup))
    	{
    		v = data.get(tup).doubleValue();
    	}
    	data.put(tup, new Double(v + value));
    }

    public void increment(Tuple tup, double value, int aggregationType)
    {
    }


    public void put(String[] uniqueNames, double value)
    {
    }

    public void close()
    {
    	data.clear();
    }
}
