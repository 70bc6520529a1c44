/*
 * Wraps an existing calculated member to collect the tuples and the single value that an aggregate
 * covers, and forwards most metadata reads and writes to that wrapped member. The constructor
 * fixes a hierarchy order. addTuples brings incoming tuples into that order before storing them,
 * so getTuples yields tuples laid out the same way. addValue keeps only the latest value and flags
 * an error cell when one was already held, which resultsInErrorCell reports.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public class AggregateMember extends CalculatedMember 
{	
	/**
	 * Wrapped member; the delegating setters change its state, not the fields this object
	 * inherits.
	 */
	CalculatedMember calculatedMember;
	/**
	 * Maps each hierarchy to its index in orderedHierarchies, filled once by the constructor.
	 */
	HashMap<IHierarchy, Integer> caclSetHierarchyMap;
	/**
	 * Target order for tuple members: position i holds the hierarchy whose member belongs at
	 * position i.
	 */
	IHierarchy[] orderedHierarchies;
	boolean errorCell = false;
	
	public AggregateMember(CalculatedMember cm, IHierarchy[] hierarchies) throws MetadataException
	{
		// Caption and level are copied from the wrapped member here; later setCaption calls reach
		// only the wrapped member.
		super (cm.getCaption(), cm.getLevel(), null);
		this.calculatedMember = cm;
		this.orderedHierarchies = hierarchies;
		caclSetHierarchyMap = new HashMap<IHierarchy, Integer>();
		for (int i=0; i<hierarchies.length; ++i)
		{
			caclSetHierarchyMap.put(hierarchies[i], new Integer(i));
		}
		
	}
	public boolean isAggregateMember()
	{
		return true;
	}
	
	
	
	/**
	 * Collected tuples in the order they were added; addTuple stores a tuple as given, while
	 * addTuples may reorder it first.
	 */
	ArrayList <Tuple> tuples = new ArrayList<Tuple>(); 
	Value value = null;
	public void addTuple(Tuple t)
	{
		tuples.add(t);
	}
	public void addValue(Value v)
	{
		// A value already present means two values land on one cell, so the cell is flagged while
		// the newer value still replaces the old. A null earlier value does not count.
		if (value != null)
		{
			errorCell = true;
		}
		value = v;
	}
	
	public void addTuples (Set s, InterpreterContext interpreterContext)
	{
		// Returns before the size check and before reading tuple 0, which an empty set does not
		// have.
		if (s.isEmpty())
		{
			return;
		}
		ITuple t = s.getTuple(0);
		// Only the first tuple decides, and the result applies to every tuple in the set, so all
		// tuples are taken to share one hierarchy layout.
		boolean reorderTuple = tupleNeedsReorder(t);
	
		// Checks the set size against the crossjoin size limit before any tuple is copied.
		ResourceMonitor.checkMaxSetSize(s.size(),interpreterContext.getQueryContext(),XQEMessageKeys.MDX_MaxCrossjoinSize);
		
		for (int i=0; i<s.size(); ++i)
		{
			t = s.getTuple(i);
			if (reorderTuple)
			{
				t = orderTuple(t);
			}
			// The cast expects the set to hold Tuple instances; orderTuple always returns one.
			tuples.add((Tuple) t);
		}
	}
	
	/**
	 * Compares hierarchies by reference, position by position; the tuple must not be longer than
	 * orderedHierarchies. Example: with order [Time, Product], a tuple (Product member, Time
	 * member) differs at position 0, so this returns true.
	 */
	public boolean tupleNeedsReorder(ITuple t)
	{
		for (int i=0; i<t.size(); ++i)
		{
			if (t.getMember(i).getHierarchy() != orderedHierarchies[i])
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a new tuple by asking the old one for its member on each ordered hierarchy, using the
	 * first tuple.size() hierarchies. Example: with order [Time, Product], (p from Product, t from
	 * Time) becomes (t, p).
	 */
	public ITuple orderTuple(ITuple tuple)
	{
		
		IMember[] tupleMembers = new IMember[tuple.size()];
		for (int i=0; i<tuple.size(); ++i)
		{
				tupleMembers[i] = tuple.getMember(orderedHierarchies[i]);
		}
		return new Tuple(tupleMembers);
	
	}
	
	/**
	 * Returns the internal list itself, so callers see later additions and can modify it.
	 */
	public ArrayList <Tuple> getTuples ()
	{
		return tuples;
	}
	public Value getValue()
	{
		return value;
	}
	
	public void setOriginalV5Name (String originalV5Name)
	{
		calculatedMember.setOriginalV5Name(originalV5Name);
	}
	
	public String getOriginalV5Name()
	{
		return(calculatedMember.getOriginalV5Name());
	}
	
	protected void parseCalculationString(String calculationObj)
	{
		calculatedMember.parseCalculationString(calculationObj);
	}
	public MetadataType getObjectType() 
	{
		return calculatedMember.getObjectType();
	}

	public void setUniqueName(String uniquename)
	{
		calculatedMember.setUniqueName(uniquename);
	}

	public boolean isMeasure()
	{
		return calculatedMember.isMeasure();
	}
	public void setIsMeasure(boolean b)
	{
		calculatedMember.setIsMeasure(b);
	}
	public boolean isRelational()
	{
		return calculatedMember.isRelational();
	}
	
	public void setParentMember (IMember parent)
	{
		calculatedMember.setParentMember(parent);
	}
	
	public void setSolveOrder (int solveOrd)
	{
		calculatedMember.setSolveOrder(solveOrd);
	}
	
	public int getSolveOrder()
	{
		return (calculatedMember.getSolveOrder());
	}
	
	public void setCaption(String caption)
	{
		calculatedMember.setCaption(caption);
	}
	
	public void setCalculationString(String calcString)
	{
		calculatedMember.setCalculationString(calcString);
	}
	public String getCalculationString()
	{
		return calculatedMember.getCalculationString();
	}
	public String getUnescapeCalculationString()
	{
		return calculatedMember.getUnescapeCalculationString();
	}
	public boolean isCalculatedMember()
	{
		return true;
	}
	public boolean isNullTag()
	{
		return calculatedMember.isNullTag();
	}	
	public XMdxCalculatedMember getRuntreeCalculatedMember()
	{
		return calculatedMember.getRuntreeCalculatedMember();
	}	
	public void setRuntreeCalculatedMember(XMdxNode node)
	{
		calculatedMember.setRuntreeCalculatedMember(node);
	}	

	public OrderedMap<IMember> fetchChildMembers() throws MetadataException,ProviderException
	{
		return calculatedMember.fetchChildMembers();
	}

	public IMember getChildMember(String memberName) throws MetadataException
	{
		return calculatedMember.getChildMember(memberName);
	}
	
	public IResultSet executeToResultSet(InterpreterContext ic) throws InterpreterException
	{
		return calculatedMember.executeToResultSet(ic);
	}
	public IResultSet fetchTupleValues (CrossJoinedSet cjs, InterpreterContext ic)
	throws InterpreterException
	{
		return calculatedMember.fetchTupleValues(cjs,ic);
	}
	
	public Object getBusinessKey()
	{
		return calculatedMember.getBusinessKey();
	}
	
	/**
	 * True once addValue has found a non-null value already set.
	 */
	public boolean resultsInErrorCell()
	{
		return errorCell;
	}
	
	
}
