package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.Cubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletMonitor;

import java.util.Iterator;

/**
 * A CompositeCubelet is a decorated version of a Cubelet whose hint
 * holds the tuple composition calculated by an implementation of
 * the ICompositionCalculator interface.  Fetches and containment
 * checks only match when the compositions are the same.
 */
public class CompositeCubelet extends Cubelet {

	/**
	 * The protected constructor for this class.  This constructor
	 * should be invoked only by the CompositeCubeletStorage class
	 * or its subclasses.
	 */
	protected CompositeCubelet(ISet set, Iterator<TupleValue> tupleValues, CubeletMonitor aMonitor, String key) {
		super(set, tupleValues, aMonitor, key);
	}

	/**
	 * Overriding Cubelet
	 */
	public BlockTupleStorageFetchResult fetch(BlockTupleStorageFetchResult result) throws InterpreterException {
		// A cubelet built for another composition must not answer this request; the result is
		// handed back unchanged so the selections stay to be fetched.
		if (! getHint().equals(result.getHint())) {
			return result;
		}
		return super.fetch(result);
	}
	
	/**
	 * Overriding Cubelet
	 */
	public boolean contains(Cubelet other) {
		if (super.contains(other)) {
			// Set containment alone is not enough; a cubelet only covers another when both hold
			// the same composition.
			return getHint().equals(other.getHint());
		} else {
			return false;
		}
	}
}
