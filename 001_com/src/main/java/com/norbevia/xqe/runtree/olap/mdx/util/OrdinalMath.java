package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.util.pool.XQEBigIntegerPool;
import com.norbevia.xqe.util.pool.XQELongPool;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents numbers too large for a long as surrogate ids. Values of zero or more are plain
 * longs, and negative values from -1 down to MIN_SURROGATE_ID name BigIntegers stored in this
 * instance. Surrogate ids are only meaningful to the instance that created them.
 */
public class OrdinalMath {

	private final static String FIRST_ARGUMENT_MUST_BE_GREATER_THAN_THE_SECOND = " First argument must be greater than the second."; //$NON-NLS-1$
	private final static String INVALID_ARGUMENTS_TO_SUBTRACT = "Invalid arguments to subtract("; //$NON-NLS-1$
	private final static String END_PAREN_PERIOD = ")."; //$NON-NLS-1$
	private final static String COMMA_SPACE = ", "; //$NON-NLS-1$
	
	/**
	 * Returned by the map when a key is absent. Surrogate ids are always negative, so this
	 * positive value can never be mistaken for a real id.
	 */
	private static final int SURROGATE_MAP_NULL_VALUE = Integer.MAX_VALUE;
	private List<BigInteger> bigIntegerSurrogates = null;
	
	private HashMapObjectLong<BigInteger> bigIntegerToSurrogateIdMap = null;
	
	/**
	 * Largest list index that can be given a surrogate id. It bounds the range of negative numbers
	 * that count as surrogate ids.
	 */
	private static final long MAX_INDEX = Integer.MAX_VALUE - 1;

	
	public OrdinalMath() {
		this.bigIntegerSurrogates = new ArrayList<BigInteger>();
		this.bigIntegerToSurrogateIdMap = new HashMapObjectLong<BigInteger>(SURROGATE_MAP_NULL_VALUE);
	}

	/**
	 * Equals -1 - (Integer.MAX_VALUE - 1), that is -Integer.MAX_VALUE. Negatives below it are
	 * treated as ordinary negative longs, not as ids.
	 */
	private static final long MIN_SURROGATE_ID = OrdinalMath.getSurrogateId(MAX_INDEX);

	/**
	 * Get whether the specified number is a valid surrogate id
	 * @param number The number to check
	 * @param acceptNegatives True to return false for negative numbers.  False to throw an error.
	 */
	public static boolean isSurrogateId(long number, boolean acceptNegatives) {
		// Zero and positive values are always plain longs.
		if (number >= 0) {
			return false;
		}
		else if (number >= MIN_SURROGATE_ID) {
			return true;
		}
		// When acceptNegatives is true, a negative below the surrogate range returns false here.
		// When it is false, such a value throws instead.
		if (acceptNegatives == false) {
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"Negative number is not a valid surrogateId: " + number); //$NON-NLS-1$				
		}
		return false;
	}
	
	public static boolean isSurrogateId(long number) {
		return isSurrogateId(number, false);
	}
	
	/**
	 * returns the big integer
	 */
	public BigInteger getBigInteger(long surrogateId) {
		// An id that is not a surrogate gets index Long.MIN_VALUE. getBigIntegerImpl then treats
		// the argument as a plain long value.
		return getBigIntegerImpl(surrogateId, getIndex(surrogateId, true));
	}

	private BigInteger getBigInteger(long surrogateId, boolean isValidSurrogateId) {
		if (isValidSurrogateId) {
			long index = getIndex(surrogateId, false);
			return getBigIntegerImpl(surrogateId, index);
		}
		else {
			// Long.MIN_VALUE here means "not an index", so the value is converted to a BigInteger
			// directly.
			return getBigIntegerImpl(surrogateId, Long.MIN_VALUE);
		}
	}
	
	private BigInteger getBigIntegerImpl(long surrogateId, long index) {
		if (index == Long.MIN_VALUE) {
			return XQEBigIntegerPool.getBigInteger(surrogateId);
		}
		BigInteger bigInt = this.bigIntegerSurrogates.get((int)index);
		
		return bigInt;
	}


	/**
	 * return the surrogate id to represent the index.
	 */
	private static long getSurrogateId(long index) {
		// Index 0 becomes -1 and index 5 becomes -6. getIndex reverses this mapping.
		return -1 - index;
	}

	/**
	 * return the index in the array that the surrogateid truly represents.
	 * 
	 * @param surrogateId
	 *            the surrogate id
	 * @param checkSurrogateIdValidity
	 *            true to return Long.MIN_VALUE when the id is not a surrogate id
	 * @return the index in bigIntegerSurrogates array.
	 */
	private static long getIndex(long surrogateId, boolean checkSurrogateIdValidity) {
		if (checkSurrogateIdValidity && !OrdinalMath.isSurrogateId(surrogateId)) {
			return Long.MIN_VALUE;
		}
		long lIndex = -1 - surrogateId;
		// Inside the surrogate range the index fits in an int, so this cast loses nothing.
		return (int) lIndex;
	}
	
	/**
	 * Generates a surrogate id for the specified BigInteger
	 * @param value The BigInteger number to represent
	 * @return The surrogate id
	 */
	public long createSurrogateId(BigInteger value) {
		long theSurrogateId;
		// The list and the map are changed together under this one lock, which keeps each id
		// pointing at the same list position. Equal values reuse their existing id.
		synchronized (bigIntegerSurrogates){
			long surrogateId = bigIntegerToSurrogateIdMap.get(value);
			if (surrogateId != SURROGATE_MAP_NULL_VALUE) {
				theSurrogateId = surrogateId;
			} else {
				int size = bigIntegerSurrogates.size();
				// Index Integer.MAX_VALUE could not be turned into an id inside the range checked
				// by isSurrogateId.
				if (size == Integer.MAX_VALUE){
					throw new XQERuntimeException(
							XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
							"Reached the maximum number of BigIntegers " + //$NON-NLS-1$
							"for this query."); //$NON-NLS-1$
				}
				theSurrogateId = OrdinalMath.getSurrogateId(size);
				bigIntegerSurrogates.add(value);
				bigIntegerToSurrogateIdMap.put(value, theSurrogateId);
			}
		}
		return theSurrogateId;				
	}
	
	public long add(long a, long b) {
		long finalResult;
		if (a >= 0 && b >= 0) {
			// This is a no-overflow test written so that it cannot overflow itself. Sums that do
			// not fit a long are stored as surrogates.
			if (a <= Long.MAX_VALUE - b) {
				finalResult = a + b;
			} else {
				BigInteger bigResult = BigInteger.valueOf(a).add(BigInteger.valueOf(b));
				finalResult = createSurrogateId(bigResult);
			}
		}
		else {
			// An operand below the surrogate range makes isSurrogateId throw here.
			boolean aIsValidSurrogateId = OrdinalMath.isSurrogateId(a);
			boolean bIsValidSurrogateId = OrdinalMath.isSurrogateId(b);
			
			// When one operand is zero, the other is returned as it is, whether it is a plain long
			// or an id.
			if (a == 0) return b;
			if (b == 0) return a;
			
			BigInteger bigA = getBigInteger(a, aIsValidSurrogateId);
			BigInteger bigB = getBigInteger(b, bIsValidSurrogateId);
			
			BigInteger bigResult = bigA.add(bigB);
			finalResult = createSurrogateId(bigResult);
		}
		return finalResult;
	}
	
	public long subtract(long a, long b) {
		long finalResult;
	    if (a >= 0 && b >= 0) {
			if (a >= b) {
				finalResult = a - b;
			} else {
				throw new IllegalArgumentException(INVALID_ARGUMENTS_TO_SUBTRACT
						+ a + COMMA_SPACE + b + END_PAREN_PERIOD
						+ FIRST_ARGUMENT_MUST_BE_GREATER_THAN_THE_SECOND);
			}
		} else {
			boolean aIsValidSurrogateId = OrdinalMath.isSurrogateId(a);
			boolean bIsValidSurrogateId = OrdinalMath.isSurrogateId(b);

			if (a == 0) return b;
			if (b == 0) return a;
			
			BigInteger bigA = getBigInteger(a, aIsValidSurrogateId);
			BigInteger bigB = getBigInteger(b, bIsValidSurrogateId);
			if (bigA.compareTo(bigB) >= 0) {
				// such that we won't lose precision by converting into long.
				BigInteger bigResult = bigA.subtract(bigB);
				// Results below Long.MAX_VALUE come back as plain longs, so the caller never gets
				// a surrogate for a value that fits.
				if (bigResult.compareTo(NumberOp.LONG_MAX_VALUE_AS_BIGINT) < 0) {

					finalResult = bigResult.longValue();
				} else {					
					finalResult = createSurrogateId(bigResult);
				}					
			} else {
				throw new IllegalArgumentException(
						INVALID_ARGUMENTS_TO_SUBTRACT + bigA + COMMA_SPACE
								+ bigB + END_PAREN_PERIOD
								+ FIRST_ARGUMENT_MUST_BE_GREATER_THAN_THE_SECOND);
			}
		}	    
	    return finalResult;
	}
	
	/**
	 * Compares a and b and returns -1, 0, or 1 depending on whether a < b, a == b, or a > b
	 * @param a The first number
	 * @param b The second number
	 * @return -1, 0, 1 if a < b, a == b, and a > b
	 */
    public int compare(long a, long b) {
    	// When both operands are plain longs they are compared directly. A surrogate always stands
    	// for a value larger than any long, so this shortcut is needed only for plain pairs.
    	if ( a >= 0 && b >=0) {
    		if (a < b) {
    			return -1;
    		}
    		else if (a > b) {
    			return 1;
    		}
    		else {
    			// a == b
    			return 0;
    		}
    	}    	
		boolean aIsValidSurrogateId = OrdinalMath.isSurrogateId(a);
		boolean bIsValidSurrogateId = OrdinalMath.isSurrogateId(b);

		
		BigInteger bigA = getBigInteger(a, aIsValidSurrogateId);
		BigInteger bigB = getBigInteger(b, bIsValidSurrogateId);
		
		return bigA.compareTo(bigB);
    }
    
	public long multiply(long a, long b) {
		long finalResult;
		if (a >= 0 && b >= 0) {
			if (a == 0 || b == 0)
				return 0;
			// If a > Long.MAX_VALUE / b, then a * b would overflow. For example, with b = 2, any a
			// above 4611686018427387903 overflows.
			if (a <= Long.MAX_VALUE / b) {
				finalResult = a * b;
			} else {
				BigInteger bigResult = BigInteger.valueOf(a).multiply(BigInteger.valueOf(b));
				finalResult = createSurrogateId(bigResult);
			}
		}
		else {
			boolean aIsValidSurrogateId = OrdinalMath.isSurrogateId(a);
			boolean bIsValidSurrogateId = OrdinalMath.isSurrogateId(b);
			
			// Shortcuts for 1 and 0 avoid creating many surrogate ids
			if (a == 1) return b;
			if (b == 1) return a;
			if (a == 0 || b == 0)
				return 0;
			
			BigInteger bigA = getBigInteger(a, aIsValidSurrogateId);
			BigInteger bigB = getBigInteger(b, bIsValidSurrogateId);
			
			BigInteger bigResult = bigA.multiply(bigB);
			finalResult = createSurrogateId(bigResult);
		}
		return finalResult;
	}
	
	public long divide(long a, long b) {
		long finalResult;
		if (a >= 0 && b >= 0) {
			// For plain operands, a zero divisor throws ArithmeticException.
			finalResult = a / b;
		} else {
			boolean aIsValidSurrogateId = OrdinalMath.isSurrogateId(a);
			boolean bIsValidSurrogateId = OrdinalMath.isSurrogateId(b);
			
			if (a == 0 && b != 0) {
				return 0;
			}
			else if (b == 1) {
				// b == 1 returns a unchanged, even when a is a surrogate id.
				return a;
			}
				
			BigInteger bigA = getBigInteger(a, aIsValidSurrogateId);
			BigInteger bigB = getBigInteger(b, bIsValidSurrogateId);
			
			BigInteger bigResult = bigA.divide(bigB);
			// A quotient that fits a long is returned as a plain long. Larger quotients get a
			// surrogate id.
			if (bigResult.compareTo(NumberOp.LONG_MAX_VALUE_AS_BIGINT) <= 0) {
				finalResult = bigResult.longValue();
			}
			else {
				finalResult = createSurrogateId(bigResult);
			}
		}
		return finalResult;			
	}	

	public long mod(long a, long b) {
		long finalResult;
		if (a >= 0 && b >= 0) {
    		finalResult = a % b;
    	}
		else {
			boolean aIsValidSurrogateId = OrdinalMath.isSurrogateId(a);
			boolean bIsValidSurrogateId = OrdinalMath.isSurrogateId(b);
		
			if (a == 0 && b != 0) {
				return 0;
			}
			else if (b == 1) {
				// Any value mod 1 is 0.
				return 0;
			}
			BigInteger bigA = getBigInteger(a, aIsValidSurrogateId);
			BigInteger bigB = getBigInteger(b, bIsValidSurrogateId);
		
			BigInteger bigResult = bigA.mod(bigB);
	        	if (bigResult.compareTo(NumberOp.LONG_MAX_VALUE_AS_BIGINT) <= 0) {
	        		finalResult = bigResult.longValue();
	        	}
	        	else {
	    	  		finalResult = createSurrogateId(bigResult);
	        	}
	 	}	
		return finalResult;	
	}	

	/**
	 * Get the number this surrogate id represents
	 * @param value The surrogate id
	 * @return Either a Long or a BigInteger
	 */
	public Number getNumber(long value) {
		
		Number result; 
		if (value >= 0) {
			result  = XQELongPool.getLong(value);
		}		
		else if (OrdinalMath.isSurrogateId(value,true)) {
			result  = getBigInteger(value, true);
		}
		else {
			// A negative value outside the surrogate range is returned as a plain Long.
			if (value == Long.MIN_VALUE) {
				// handle Long.MIN_VALUE -> -9223372036854775808
				result = XQELongPool.MIN_VALUE;
			}
			else {
				result  = value;
			}
		}
		return result;
	}
	
	private long populateSetInfo(ISet[] sets, long[] setSizes,long[] setWeights) {
		if (sets.length == 0) {
			return 0;
		}
		// Sets are mixed-radix digits, with the last set varying fastest. For sizes [3,4,5] the
		// weights are [20,5,1] and the total is 60. An empty array gives a total of 0.
		long setWeight = 1; 
		// Iterate backwards through sets
		for (int i = sets.length-1; i >= 0; i--) { 
			setWeights[i] = setWeight;
			// set the size to the longs value
			setSizes[i] = sets[i].size();
			// If the size is less than 0, represent as a surrogate id
			if (setSizes[i] < 0) {
				setSizes[i] = createSurrogateId(((Set)sets[i]).noOverflowSize());
			}
			// Multiply together for the total size
			setWeight  = multiply(setWeights[i], setSizes[i]);
		}
	    return setWeight;
	}
	
	private long populateSetInfo(ArrayList<Set> sets, long[] setSizes,long[] setWeights) {
		if (sets.size() == 0) {
			return 0;
		}
		long setWeight = 1; 
		// Iterate backwards through sets
		for (int i = sets.size()-1; i >= 0; i--) { 
			setWeights[i] = setWeight;
			// set the size to the longs value
			setSizes[i] = sets.get(i).size();
			// If the size is less than 0, represent as a surrogate id
			if (setSizes[i] < 0) {
				setSizes[i] = createSurrogateId(sets.get(i).noOverflowSize());
			}
			// Multiply together for the total size
			setWeight  = multiply(setWeights[i], setSizes[i]);
		}
	    return setWeight;
	}

	
	/**
	 * Initialize a SetArrayInfo with the list of sets to use
	 */
	public SetArrayInfo getSetArrayInfo(ISet[] sets) {
		return new SetArrayInfo(sets);	
	}
	public SetArrayInfo getSetArrayInfo(ArrayList<Set> sets) {
		return new SetArrayInfo(sets);	
	}
	
	/**
	 * Used when the total size is a surrogate. Every step goes through add and multiply, so
	 * intermediate values may become surrogates.
	 */
	private long getBlockOrdinalOverflow(long[] setOrdinals,long[] setSizes,long[] setWeights) {
		long runningBlockOrd = 0;
		for (int i = setSizes.length -1; i >= 0; i--) {
			long mult = multiply(setWeights[i],setOrdinals[i]);
			runningBlockOrd = add(runningBlockOrd,mult);
		}
		return runningBlockOrd;		
	}
	/**
	 * Used only when the total size fits a long, so every ordinal, which is smaller than the
	 * total, also fits. Plain long arithmetic is then exact.
	 */
	private long getBlockOrdinalUnderflow(long[] setOrdinals,long[] setSizes,long[] setWeights) {
		long runningBlockOrd = 0;
		for (int i = setSizes.length -1; i >= 0; i--) {
			long mult = setWeights[i]*setOrdinals[i];
			runningBlockOrd += mult;
		}
		return runningBlockOrd;
	
	}
	
	/**
	 * Returns the resulting cartesian product set ordinal for each tuple in the cartesian product set,
	 * across the n sets being crossjoined. (Block ordinal) 
	 * 
	 * NOTE: This is a cartesian product, not a tuple, so crossjoins are 1 dimensional, while 2 set
	 * tuples are 2 dimensional ordinals, and so on.
	 * 
	 * @param setOrdinals long[] of the tuple/joined set elements set ordinals. Each index corresponds to each of the n sets participating in the crossjoin
	 * @return the resulting combined ordinal that uniquely represents the cartesian member within the block
	 */
	private long getBlockOrdinal(long[] setOrdinals,long[] setSizes,long[] setWeights, long totalSize) {
		if (OrdinalMath.isSurrogateId(totalSize)) {
			return getBlockOrdinalOverflow(setOrdinals,setSizes,setWeights);			
		} else {
			return getBlockOrdinalUnderflow(setOrdinals,setSizes,setWeights); 
		}
	}

	public long getBlockOrdinal(long[] setOrdinals, SetArrayInfo setArrayInfo) {
		return getBlockOrdinal(setOrdinals, setArrayInfo.getSizes(), setArrayInfo.getWeights(), setArrayInfo.getSize());
	}

	
	/**
	 * Given the block ordinal will return the row corresponding to the n constituent sets, that are combined
	 * The ordinal is typically a tuple from an ordinal value from a crossjoined set that is then used 
	 * to retrieve it's constituent ordinal values from sets used to crossjoin.
	 * 
	 * @param blockOrdinal is the set ordinal for the cross join resulting in the cartesian product
	 * @return the long[] array of ordinal values that make up the individual cartesian product ordinal
	 */
	private long[] getSetOrdinals(long blockOrdinal, long[] setSizes, long[] setWeights, long totalSize) {
		if (OrdinalMath.isSurrogateId(totalSize)) {		
			return getSetOrdinalsOverflow(blockOrdinal, setSizes, setWeights);
		}
		else {
			return getSetOrdinalsUnderflow(blockOrdinal, setSizes, setWeights);
		}	
	}
	
	public long[] getSetOrdinals(long blockOrdinal, SetArrayInfo setArrayInfo) {
		return getSetOrdinals(blockOrdinal, setArrayInfo.getSizes(), setArrayInfo.getWeights(), setArrayInfo.getSize());
	}
		
	
	private long[]  getSetOrdinalsOverflow(long blockOrdinal, long[] setSizes, long[] setWeights) {
		
		long[] setOrd = new long[setSizes.length]; 
		for (int i = setSizes.length-1; i >= 0; i--) {
			long div = divide(blockOrdinal, setWeights[i]);
	        setOrd [i] = mod(div, setSizes[i]);
	    }	
		return setOrd;
	}

	private long[] getSetOrdinalsUnderflow(long blockOrdinal, long[] setSizes, long[] setWeights) {
		
		long[] setOrd = new long[setSizes.length]; 
		for (int i = setSizes.length-1; i >= 0; i--) {
	        long div = blockOrdinal / setWeights[i];
			setOrd[i] = div % setSizes[i]; 
	    }	
		return setOrd;
	}

	/**
	 * Contains the set sizes and weights for doing various operations on multiple sets.
	 * Without this, we will have to recalculate the sizes and weights multiple times
	 * These values get passed into other functions instead of the sets or set list
	 * This also allows for the total size to be cached.
	 */
	public class SetArrayInfo {
		private final long[] setSizes;
		private final long[] setWeights;
		private final long setSize;
		
		public SetArrayInfo(ISet[] theSets) {
			this.setSizes = new long[theSets.length];
			this.setWeights = new long[theSets.length];
			this.setSize = OrdinalMath.this.populateSetInfo(theSets, this.setSizes, this.setWeights);
		}
		
		public SetArrayInfo(ArrayList<Set> theSets) {
			this.setSizes = new long[theSets.size()];
			this.setWeights = new long[theSets.size()];
			this.setSize = OrdinalMath.this.populateSetInfo(theSets, this.setSizes, this.setWeights);
		}

		public long[] getSizes() {
			return this.setSizes;
		}
		
		public long[] getWeights() {
			return this.setWeights;
		}
		
		public long getSize() {
			return this.setSize;
		}
		
		public long getSize(int index) {
			return this.setSizes[index];
		}
		
		public long getWeight(int index) {
			return this.setWeights[index];
		}
		
		public int getLength() {
			return this.setWeights.length;
		}
	}
	

}
