package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.pool.XQELongPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the axes and slicer of a query result alongside the CrossJoinedSet built from them, and
 * maps flat cell ordinals to per-axis tuple ordinals and back.
 */
public class ResultSetMetadata
    {
    	/**
    	 * N set's that define the axes.  One for each axes.
    	 */
    	private ISet axes[];

    	/**
    	 * Zero or one dimension set that defines the slicer 
    	 * or WHERE clause.
    	 */
    	private ISet slicer;

    	/**
    	 * CrossJoinedSet formed by crossjoining all of the sets
    	 * stored on the axes+slicer.
    	 */
    	private CrossJoinedSet querySet = null;
    	
    	/**
    	 * Number of tuples in the result set
    	 */
    	private long cachedSize = -1;
    	
    	/**
    	 * ResultSetMetaData constructor
    	 * @param theAxes
    	 * @param aSlicer
    	 */
    	public ResultSetMetadata(ISet theAxes[], ISet aSlicer )
    	{
    		axes = theAxes;
    		slicer = aSlicer;
    		buildQuerySetFromAxes();
    	}
    	
    	/**
    	 * ResultSetMetaData constructor
    	 * @param cjs
    	 */
    	public ResultSetMetadata(CrossJoinedSet cjs)
    	{
    		querySet = cjs;
    		buildAxesFromQuerySet();
    	}
    	
		/**
		 * @return the axes
		 */
		public final ISet[] getAxes() {
			return axes;
		}

		/**
		 * @param theAxes the axes to set
		 */
		public final void setAxes(ISet[] theAxes) {
			axes = theAxes;
			invalidateCachedSize();
		}

		/**
		 * @return the slicer
		 */
		public final ISet getSlicer() {
			return slicer;
		}

		/**
		 * @param aSlicer the slicer to set
		 */
		public final void setSlicer(ISet aSlicer) {
			slicer = aSlicer;
			invalidateCachedSize();
		}

        public void setSlicerEmpty() {
            slicer = new Set(new Tuple[0]);
            invalidateCachedSize();
        }

		/**
		 * @return the querySet
		 */
		public final CrossJoinedSet getQuerySet() {
			return querySet;
		}
		
		/**
		 * Find the number of tuples in the result set
		 */
		public long size(){
			// -1 marks the cache as stale; every mutator of axes or slicer must reset it through
			// invalidateCachedSize.
			if(cachedSize==-1){
				cachedSize = calcSize();
			}
			return cachedSize;
		}
		
		/**
		 * This should be called everytime the number of tuples in the result set changes (i.e. when
		 * an axis or the slicer set changes).
		 */
		private void invalidateCachedSize(){
			cachedSize = -1;
		}
		
		/**
		 * Calculate and return the total number of tuples in the result set
		 * @return
		 */
		private long calcSize(){
			if(slicer==null || axes==null){
				return 0;
			}
			
			long result = slicer.size();

			// allow for no Where clause
			if(result==0){
				result=1;
			}
				
		    // Multiplies from the last axis down; an empty axis is skipped rather than zeroing the
		    // product.
		    for (int axisInx = axes.length - 1; axisInx >= 0; axisInx--) {
		        if(axes[axisInx].size() > 0){
		            result = NumberOp.multiplyQuantities(result, axes[axisInx].size());
		        } else if(axes[axisInx].size() < 0)  {
                    // A negative axis size is passed back unchanged as the result.
                    return axes[axisInx].size();
		        }
		        // A negative product means multiplyQuantities overflowed, and the negative value
		        // is returned as is.
		        if (result < 0) {
                    return result;
                }
		    }
		    return result;
		}
		

		/**
		 * calculate size and return it as a biginterger so that it 
		 * can be handled without overflowing (like the returned ordinal which might have caused 
		 * an overflow).
		 * @return
		 */
		public BigInteger noOverflowSize() 
		{
			if(slicer==null || axes==null){
				return BigInteger.ZERO;
			}
			
			// Assumes slicer and every axis are Set instances; any other ISet fails the cast.
			BigInteger result = ((Set)slicer).noOverflowSize();

			// allow for no Where clause
			if(slicer.size()==0){
				result = BigInteger.ONE;
			}
				
		    for (int axisInx = axes.length - 1; axisInx >= 0; axisInx--) {
		        result = result.multiply(((Set)axes[axisInx]).noOverflowSize());
		    }
		    return result;
		}		
	
		/**
		 * This method returns the CrossJoinedSet by crossjoining the sets from highest axis dimension to
		 * lowest axis dimension.
		 * @return the CrossJoin of the axes + slicer.
		 */
		public CrossJoinedSet getAxisCrossJoinedSet() throws InterpreterException {
		    ISet[] sets;
		    // Axes go in reverse order, highest axis first, and the slicer, when present and
		    // non-empty, goes last.
		    if (slicer == null || slicer.isEmpty()) {
		        sets = new Set[axes.length];
		        for (int i = axes.length - 1; i >= 0; --i) {
		            sets[axes.length - 1 - i] = axes[i];
		        }
		    } else {
		        sets = new Set[axes.length + 1];
		        sets[axes.length] = slicer;
		        for (int i = axes.length - 1; i >= 0; --i) {
		        	sets[axes.length - 1 - i] = axes[i];
		        }
		    }
		    return new CrossJoinedSet(sets);
		}

        /**
         * @param contextSet
         * @throws InterpreterException
         */
        public void moveContextSingleSelectionsToSlicer(Set contextSet) throws InterpreterException
        {
        	// Hierarchies in the single-tuple part are taken out of the slicer and every axis,
        	// then crossjoined back onto the slicer, so each hierarchy ends up in only one place.
        	ISet singleTupleSet = contextSet.getSingleTupleSet();
            // Skips the move when there is no tuple or the tuple has no members, but the cached
            // size is still reset.
            if (singleTupleSet.size() > 0 && singleTupleSet.getTuple(0).size() > 0) {
        		IHierarchy[] hiers = singleTupleSet.getHierarchies();
                for (int i = 0; i < hiers.length; i++) {
                    if (slicer.contains(hiers[i])){
                        slicer = (Set) slicer.removeHierarchy(hiers[i], true);
                    }
                    for (int j = 0; j < axes.length; j++) {
                        if (axes[j].contains(hiers[i])){
                            axes[j] = (Set) axes[j].removeHierarchy(hiers[i], true);
                        }
                    }
                    
                }
                slicer = ((Set)slicer).crossjoin(singleTupleSet);
            }
            invalidateCachedSize();
        }

        /**
         * Search for aggregate axes and remove the members on that axe.
         * Example aggregate axes:
         * {[Age].children}
         * {[Age].children * Gender}
         * @param remove 
         * @throws InterpreterException
         */
        public void moveAxesSingleSelectionsToSlicer(IDimension[] remove) throws InterpreterException
        {
        	List<ISet> newAxes = new ArrayList<ISet>();
                for (int i = 0; i < axes.length; i++) {
        			ISet axis = axes[i];
        			ISet singleTupleSet = axis.getSingleTupleSet();
        			// first filter out what to remove 
        	        singleTupleSet = singleTupleSet.removeDimensions(remove);
        			slicer = ((Set)slicer).crossjoin(singleTupleSet);
        	        // drop the dimensions moved to the slicer from the axis
        	        IDimension[] dims = singleTupleSet.getDimensions();
        			axis = (Set) axis.removeDimensions(dims);
        			// Axes emptied by the move are dropped, so the remaining axes shift down and
        			// the axis count can shrink.
        			if(!axis.isEmpty()){
        				newAxes.add(axis);
        			}
                }
                axes = (Set[]) newAxes.toArray(new Set[0]);
                invalidateCachedSize();
        }

        public void printVerbose()
        {
        	XQEDebugLog.out.println("Slicer "+getSlicer().toString());
            for (int i = 0; i < axes.length; i++) {
                ISet axis = axes[i];
    			XQEDebugLog.out.println("Axis "+i+" "+axis.toString());
            }
        }

        public Tuple getTupleByCellOrdinal(long cellOrdinal)
        {
            boolean bEmptyAxis = false;
            
    		long[] axesSizes = new long[axes.length];
            for (int i = 0; i < axes.length; i++) {
                axesSizes[i] = axes[i].size();
                if ( axesSizes[i] == 0) {
                    bEmptyAxis = true;
                }
            }
            
            long[] tupleOrdinals = null;
            // With an empty axis every ordinal is 0, and empty axes add no members below.
            if ( bEmptyAxis ) {
                tupleOrdinals = new long[axes.length];
                Arrays.fill(tupleOrdinals,0);
            } else {               
                tupleOrdinals = computeTupleOrdinals(cellOrdinal, axesSizes);
            }
            
            List<IMember> tupleMembers = new ArrayList<IMember>();
    		if(!this.getSlicer().isEmpty())
    		{
    			// Slicer members come first, then axes from highest to lowest, matching the query
    			// set order.
    			tupleMembers.addAll(Arrays.asList(this.getSlicer().getTuple(0).getMembers()));
    		}
            for (int i =  tupleOrdinals.length-1; i >=  0  ; i--) {
                ISet anAxes = axes[i];
    			if(anAxes.size() == 0)
    				continue;
                IMember[] members = anAxes.getTuple(tupleOrdinals[i]).getMembers();
                tupleMembers.addAll(Arrays.asList(members));
            }

            IMember[] tupleMemberArray = new IMember[tupleMembers.size()];
    		Tuple tuple = new Tuple(tupleMembers.toArray(tupleMemberArray));
            return tuple;
        }
        
        /**
         * Given a cellOrdinal, this method returns the member list on an axis specified by axisIndex
         * @param cellOrdinal
         * @param axisIndex
         * @param axesSizes
         * @return
         */
        public IMember [] getMembersOnAxis(
                long cellOrdinal, int axisIndex,long[] axesSizes)
        {
            
            long [] tupleOrdinals = computeTupleOrdinals( cellOrdinal, axesSizes );
            ISet anAxes = axes[axisIndex];
            IMember[] members = anAxes.getTuple(tupleOrdinals[axisIndex]).getMembers();
            return members;
        }
 
        
        /**
         * Assumes no axis is empty, since BigInteger.mod throws on a zero size.
         */
        public Tuple getTupleByCellOrdinal(BigInteger cellOrdinal)
        {
        	BigInteger[] axesSizes = new BigInteger[axes.length];
            for (int i = 0; i < axes.length; i++) {
                axesSizes[i] = ((Set)axes[i]).noOverflowSize();
            }
            BigInteger [] tupleOrdinals = computeTupleOrdinals(cellOrdinal, axesSizes);
            
            List<IMember> tupleMembers = new ArrayList<IMember>();
    		if(!this.getSlicer().isEmpty())
    		{
    			tupleMembers.addAll(Arrays.asList(this.getSlicer().getTuple(0).getMembers()));
    		}
            for (int i =  tupleOrdinals.length-1; i >=  0  ; i--) {
                Set anAxes = (Set)axes[i];
                IMember[] members = anAxes.getTuple(tupleOrdinals[i]).getMembers();
                tupleMembers.addAll(Arrays.asList(members));
            }

            IMember[] tupleMemberArray = new IMember[tupleMembers.size()];
    		Tuple tuple = new Tuple(tupleMembers.toArray(tupleMemberArray));
            return tuple;
        }
        
        /**
         * Compute One dimensional array cellOridinal from NDimensional ordinal.
         * @param tupleOrdinals the tuple ordinal on each axis
         * @param axesSizes the size of each axis
         */
        public static  long computeCellOrdinal(
                                    long[] tupleOrdinals,
                                    long[] axesSizes)
        {
            // Inverse of computeTupleOrdinals: ordinals {1,2} with sizes {3,4} give 1 + 2*3 = 7. A
            // negative multiplier or product is treated as overflow and Long.MIN_VALUE is
            // returned.
            long cellOrdinal = tupleOrdinals[0];
            long multiplier  = 1;
            for(int i = 1; i < tupleOrdinals.length; i++) {
                multiplier = NumberOp.multiplyQuantities(multiplier, axesSizes[i-1]); 
                if ( multiplier < 0) {
                    // An overflowing multiplier only matters if a later ordinal is nonzero; with
                    // all remaining ordinals zero the sum so far is exact.
                    boolean allRemainingTupleOrdinalsZero = true;
                    for ( int j = i; j < tupleOrdinals.length && allRemainingTupleOrdinalsZero; j++ ) {
                        allRemainingTupleOrdinalsZero = ( tupleOrdinals[j] == 0 );
                    }
                    if ( allRemainingTupleOrdinalsZero ) {
                        return cellOrdinal;
                    } else {
                        return Long.MIN_VALUE;
                    }
                }
                long val = NumberOp.multiplyQuantities(multiplier, tupleOrdinals[i]);
                if ( val < 0) {
                    return Long.MIN_VALUE;
                }
                cellOrdinal = NumberOp.addQuantities(cellOrdinal, val);
               if ( cellOrdinal < 0) {
                   return Long.MIN_VALUE;
               }
            }
            return cellOrdinal;
        }
        
        /**
         * Compute One dimensional array cellOridinal from NDimensional ordinal.
         * @param tupleOrdinals the tuple ordinal on each axis
         * @param axesSizes the size of each axis
         */
        public static  Number computeCellOrdinal(
        								Number[] tupleOrdinals, 
        								Number[] axesSizes)
        {
        	Number cellOrdinal = tupleOrdinals[0];
        	Number multiplier  = XQELongPool.ONE;
        	for(int i = 1; i < tupleOrdinals.length; i++)
        	{
                // Number arithmetic has no overflow check here, unlike the long version.
                multiplier = NumberOp.multiply(axesSizes[i-1], multiplier);
                cellOrdinal = NumberOp.add(cellOrdinal, NumberOp.multiply(tupleOrdinals[i], multiplier));
        	}
            return cellOrdinal;
        }
        

        public static  long[] computeTupleOrdinals(long cellOrdinal, long[] axesSizes)
        {
            // computing N tuple ordinals for N axes
            int axesCount = axesSizes.length;
            long[] tupleOrdinalsOnAxes = new long[axesCount];

            for (int axesInx = 0; axesInx < axesCount; ++axesInx) {
              // Axis 0 varies fastest: with sizes {3,4} cell 7 gives ordinals {1,2}. A zero axis
              // size throws ArithmeticException, which is why getTupleByCellOrdinal(long) skips
              // this call when any axis is empty.
              long index = cellOrdinal % axesSizes[axesInx];
              cellOrdinal = cellOrdinal / axesSizes[axesInx];
              
              tupleOrdinalsOnAxes[axesInx] = index;
            }
            return tupleOrdinalsOnAxes;
        }
        
        public static  BigInteger[] computeTupleOrdinals(BigInteger cellOrdinal, BigInteger[] axesSizes)
        {
            // computing N tuple ordinals for N axes
            int axesCount = axesSizes.length;
            BigInteger[] tupleOrdinalsOnAxes = new BigInteger[axesCount];

            for (int axesInx = 0; axesInx < axesCount; ++axesInx) {
              BigInteger index = cellOrdinal.mod(axesSizes[axesInx]);
              cellOrdinal = cellOrdinal.divide(axesSizes[axesInx]);
              
              tupleOrdinalsOnAxes[axesInx] = index;
            }
            return tupleOrdinalsOnAxes;
        }
        
        public static  Number[] computeTupleOrdinals(Number cellOrdinal, 
        								Number[] axesSizes)
        {
            // computing N tuple ordinals for N axes
            int axesCount = axesSizes.length;
            Number[] tupleOrdinalsOnAxes = new Number[axesCount];

            for (int axesInx = 0; axesInx < axesCount; ++axesInx) {
              Number index = NumberOp.mod(cellOrdinal, axesSizes[axesInx]);
              cellOrdinal = NumberOp.divide(cellOrdinal, axesSizes[axesInx]);
              
              tupleOrdinalsOnAxes[axesInx] = index;
            }
            return tupleOrdinalsOnAxes;
        }
        
        
        /**
         * Convert the tuple ordinal in the CJSs result set to the tuple ordinal on each individual axis
         * @param tupleOrdinal - the tuple ordinal in the CrossJoinedSet result set
         * @param sizes - set sizes for the CrossJoinedSet result set
         * @return
         */
        public Number[] convertCrossJoinedSetTupleOrdinalToResultSetTupleOrdinal(Number[] tupleOrdinal, Number[] sizes)
        {
            ArrayList<ISet> sets = new ArrayList<ISet>();
            
            Number[] cjsTupleOrdinal = null;
            Number[] cjsSetSizes     = null;
            
            // Position 0 of the flattened list is always the slicer; crossjoined axes add one
            // entry per component set.
            sets.add(getSlicer());
            for(int i = 0; i < axes.length; i++)
            {
                if(axes[i] instanceof CrossJoinedSet)
                    sets.addAll(Arrays.asList(((CrossJoinedSet)axes[i]).getSets()));
                else
                    sets.add(axes[i]);
            }

            // If the last axis is composed of a single member, the slicer might not be included in the querySet 
            // of sets 
            int totalSetNumbers = sets.size(); 
            // When lengths differ, empty sets are taken to be missing from the input, and zeros
            // are filled into their slots so the later indexes line up.
            if(tupleOrdinal.length != totalSetNumbers) {
                cjsTupleOrdinal = new Number[totalSetNumbers];
                cjsSetSizes = new Number[totalSetNumbers];
                int numberOfEmptySet = 0; 
                for (int i = 0; i < totalSetNumbers; i++) {
					if (sets.get(i).isEmpty()) {
						numberOfEmptySet++;
						cjsTupleOrdinal[i] = 0;
						cjsSetSizes[i] = 0;
					}else{
						cjsTupleOrdinal[i] = tupleOrdinal[i - numberOfEmptySet];
						cjsSetSizes[i] = sizes[i - numberOfEmptySet];
					}
				}
            }else {
                cjsTupleOrdinal = tupleOrdinal;
                cjsSetSizes = sizes;
            }
            Number[] aResultSetTupleOrdinal = new Number[axes.length];
            
            // Starts at 1 to skip the slicer. After a crossjoined axis of k sets, posStart grows
            // by k-1, so i + posStart points at the next axis's first set.
            int posStart  = 1;
            for (int i = 0; i < axes.length; i++) {
                Number tupleOrdinalOfCurrentAxis;
                if(axes[i] instanceof CrossJoinedSet ) {
                	int subsetLength = ((CrossJoinedSet)axes[i]).getSets().length; 
                	Number[] subsetTupleOrdinal = new Number[subsetLength];
                	Number[] subsetSizes = new Number[subsetLength];
                	for (int j = 0; j < subsetLength; j++) {
                		subsetTupleOrdinal[j] = cjsTupleOrdinal[ i + j + posStart];
                	  subsetSizes[j] = cjsSetSizes[i + j + posStart];
                	}
                	posStart = posStart + subsetLength - 1; 
                	// Folds the component ordinals into one ordinal on this axis, with the first
                	// component varying fastest.
                	Number tupleOrdinalOnAnAxis = computeCellOrdinal(subsetTupleOrdinal, subsetSizes);
                	tupleOrdinalOfCurrentAxis = tupleOrdinalOnAnAxis;
                } else {
                    
                	tupleOrdinalOfCurrentAxis = cjsTupleOrdinal[i + posStart ];
                    
                }
                aResultSetTupleOrdinal[i] = tupleOrdinalOfCurrentAxis;
            }
            return aResultSetTupleOrdinal;
        }
        
        /**
         * Convert the tuple ordinal in the CJSs result set to the tuple ordinal on each individual axis
         * @param tupleOrdinal - the tuple ordinal in the CrossJoinedSet result set
         * @param sizes - set sizes for the CrossJoinedSet result set
         * @return
         */
        public long[] convertCrossJoinedSetTupleOrdinalToResultSetTupleOrdinal(long[] tupleOrdinal, long[] sizes)
        {
            ArrayList<ISet> sets = new ArrayList<ISet>();
            
            long[] cjsTupleOrdinal = null;
            long[] cjsSetSizes     = null;
            
            sets.add(getSlicer());
            for(int i = 0; i < axes.length; i++)
            {
                if(axes[i] instanceof CrossJoinedSet)
                    sets.addAll(Arrays.asList(((CrossJoinedSet)axes[i]).getSets()));
                else
                    sets.add(axes[i]);
            }

            // If the last axis is composed of a single member, the slicer might not be included in the querySet 
            // of sets 
            int totalSetNumbers = sets.size(); 
            // Same mapping as the Number version, using long arithmetic.
            if(tupleOrdinal.length != totalSetNumbers) {
                cjsTupleOrdinal = new long[totalSetNumbers];
                cjsSetSizes = new long[totalSetNumbers];
                int numberOfEmptySet = 0; 
                for (int i = 0; i < totalSetNumbers; i++) {
					if (sets.get(i).isEmpty()) {
						numberOfEmptySet++;
						cjsTupleOrdinal[i] = 0;
						cjsSetSizes[i] = 0;
					}else{
						cjsTupleOrdinal[i] = tupleOrdinal[i - numberOfEmptySet];
						cjsSetSizes[i] = sizes[i - numberOfEmptySet];
					}
				}
            }else {
                cjsTupleOrdinal = tupleOrdinal;
                cjsSetSizes = sizes;
            }
            long[] aResultSetTupleOrdinal = new long[axes.length];
            
            int posStart  = 1;
            for (int i = 0; i < axes.length; i++) {
                long tupleOrdinalOfCurrentAxis;
                if(axes[i] instanceof CrossJoinedSet ) {
                	int subsetLength = ((CrossJoinedSet)axes[i]).getSets().length; 
                	long[] subsetTupleOrdinal = new long[subsetLength];
                	long[] subsetSizes = new long[subsetLength];
                	for (int j = 0; j < subsetLength; j++) {
                		subsetTupleOrdinal[j] = cjsTupleOrdinal[ i + j + posStart];
                	  subsetSizes[j] = cjsSetSizes[i + j + posStart];
                	}
                	posStart = posStart + subsetLength - 1; 
                	long tupleOrdinalOnAnAxis = computeCellOrdinal(subsetTupleOrdinal, subsetSizes);
                	tupleOrdinalOfCurrentAxis = tupleOrdinalOnAnAxis;
                } else {
                    
                	tupleOrdinalOfCurrentAxis = cjsTupleOrdinal[i + posStart ];
                    
                }
                aResultSetTupleOrdinal[i] = tupleOrdinalOfCurrentAxis;
            }
            return aResultSetTupleOrdinal;
        }
        
        private void buildQuerySetFromAxes()
    	{
    		int numAxes;
    		ISet[] sets;
    		
    		if(slicer==null)
    		{
    			// With no slicer the query set is empty even if axes exist.
    			querySet = new CrossJoinedSet(new Set[]{});
    		}
    		else
    		{
    			// allocate space for axes sets + 1 for slicer set 
    			numAxes= axes.length;
    			// Same layout as getAxisCrossJoinedSet: reversed axes, then the slicer in the last
    			// slot. buildAxesFromQuerySet relies on this layout.
    			sets = new Set[numAxes + 1];
    			sets[numAxes]=slicer;
    			for (int i = numAxes - 1; i >= 0; --i) {
    				sets[numAxes - 1 - i] = axes[i];
    			}
    			querySet = new CrossJoinedSet( sets );
    		}
    	}
    	

        private void buildAxesFromQuerySet()
    	{
    		Set[] sets = querySet.getSets();
    		
    		// Currently the last set is the slicer and this is sometimes an empty set.
    		if(sets[sets.length-1].size()==1)
    		{
    			axes = new Set[sets.length-1];

    			// last set is the slicer
    			for (int i = 0; i < axes.length; i++) {
    				// Undoes the reversal used when the query set is built, so axes[0] is again
    				// the lowest axis.
    				axes[i] = sets[axes.length-1 - i];
    			}

    			slicer = sets[sets.length-1 ];
    		}
    		else
    		{
    			axes = new Set[sets.length];

    			// assume all are axes
    			for (int i = 0; i < axes.length; i++) {
    				axes[i] = sets[axes.length-1 - i];
    			}
    			slicer = new Set(new Tuple[]{});
    		}
    	}

}
