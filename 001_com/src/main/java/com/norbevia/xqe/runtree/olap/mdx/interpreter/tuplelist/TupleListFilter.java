package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.util.BitSet;

public class TupleListFilter implements ITupleListFilter {
	// bits per byte
	private static final int EIGHT = 8;

	private BitSet[] units;
	private int unitCount;

	// cached index of the highest set bit, -1 if unknown
	private long highestSetBit = -1;

	/**
	 * One bit per tuple ordinal. A size of zero or less allocates no units.
	 */
	public TupleListFilter(long nbits) {
		super();

		allocateBits(nbits);
	}

	private void allocateBits(long theSize) {
		if(theSize <= 0) {
			unitCount = 0;
			return ;
		}

		// Memory is checked before any BitSet is allocated, at about one byte per 8 bits.
		long neededBytes = (theSize / EIGHT);
		ResourceMonitor.checkAvailableMemory(neededBytes);

		// the index of the last bit decides the number of units
		// and the size of the last unit
		int[] unitIdx = resolveUnitIndex(theSize - 1);

		unitCount = unitIdx[0] + 1;

		// The bits are split into BitSet units of Integer.MAX_VALUE bits each, because a BitSet
		// index is an int. Only the last unit is sized to the remainder. For example, 10 bits
		// resolve bit 9 to unit 0, giving one 10-bit unit.
		if(unitIdx[0] == 0) {
			units = new BitSet[] {new BitSet(unitIdx[1]+1)};
		} else {
			units = new BitSet[unitCount];

			for(int i=0; i<unitCount-1; i++) {
				units[i] = new BitSet(Integer.MAX_VALUE);
			}

			units[unitCount-1] = new BitSet(unitIdx[1]+1);
		}
	}

	private static int[] resolveUnitIndex(long index) {
		int unitIdx = 0;
		int indexWithinUnit = (int) index;

		// Example: index 5,000,000,000 maps to unit 2, position 705,032,706, since 2*2,147,483,647
		// = 4,294,967,294.
		if(index >= Integer.MAX_VALUE) {
			unitIdx = (int) (index / Integer.MAX_VALUE);
			indexWithinUnit = (int) (index % Integer.MAX_VALUE);
		}

		return new int[] {unitIdx, indexWithinUnit};
	}

	private void set(long bitIndex) {
		int[] u = resolveUnitIndex(bitIndex);
		units[u[0]].set(u[1]);

		if(highestSetBit > -1 && bitIndex > highestSetBit) {
			highestSetBit = bitIndex;
		}
	}

	@Override
	public void set(long bitIndex, boolean value) {
		if(value) {
			set(bitIndex);
		} else {
			clear(bitIndex);
		}
	}

	private void clear(long bitIndex) {
		int[] u = resolveUnitIndex(bitIndex);
		units[u[0]].clear(u[1]);

		// Clearing at or above the cached highest bit invalidates the cache, so length() rescans
		// the units.
		if(bitIndex >= highestSetBit) {
			highestSetBit = -1;
		}
	}

	private boolean get(long bitIndex) {
		int[] u = resolveUnitIndex(bitIndex);
		return units[u[0]].get(u[1]);
	}

	@Override
	public long cardinality() {
		long sum = 0;

		for(int i=0; i<unitCount; i++) {
			sum += units[i].cardinality();
		}

		return sum;
	}

	@Override
	public long length() {
		if(highestSetBit > -1) {
			return highestSetBit + 1;
		}

		// Find the highest set bit
		for(int i=unitCount-1; i>= 0; i--) {
			int unitLen = units[i].length();

			if(unitLen > 0) {
				// bits in the units before this one plus the length of this unit, minus one
				highestSetBit = ((long) i * Integer.MAX_VALUE) + unitLen - 1;

				return highestSetBit + 1;
			}
		}

		return 0;
	}

	private long nextSetBit(long fromIndex) {
		int[] u = resolveUnitIndex(fromIndex);

		int nsb = units[u[0]].nextSetBit(u[1]);

		if(nsb > -1) {
			return ((long) u[0] * Integer.MAX_VALUE) + nsb;
		}

		// check if next enabled bit is possibly in one of the next units
		for(int i=u[0]+1; i<unitCount; i++) {
			nsb = units[i].nextSetBit(0);

			if(nsb > -1) {
				 return ((long) i * Integer.MAX_VALUE) + nsb;
			}
		}

		return nsb;
	}

	@Override
	public void disable(long tupleOrd) {
		clear(tupleOrd);
	}

	@Override
	public void enable(long tupleOrd) {
		set(tupleOrd);
	}

	@Override
	public boolean isEnabled(long tupleOrd) {
		return get(tupleOrd);
	}

	@Override
	public long nextEnabledTuple(long tupleOrd) {
		return nextSetBit(tupleOrd);
	}
}
