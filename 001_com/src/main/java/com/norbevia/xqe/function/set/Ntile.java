/*
 * Assigns each row of a set a bucket number from 1 to n, splitting the rows into n buckets as
 * evenly as possible, with earlier buckets taking one extra row when the split is uneven. It works
 * in two passes: iterate counts the rows and reads n, and the first getResult call switches the
 * state to a result behaviour. After that, each getResult call returns the bucket number of the
 * next row in order.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Ntile extends SetFunction{
	private static final byte[][] ACCEPTED_TYPES = {{2, 4, 6, 8}};

	public static class State implements ISetFunctionState {

		private int count = 0;
		private int nBuckets;	


		public long getCount() {
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			Value value = (Value) pEvaluator.getParameter(context, 0);
			behaviour.iterate(value);
			count++;
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
				throw new UnsupportedOperationException();
		}

		public void getResult(XDataContext context, IValue value) {
			behaviour.getResult((IntegerValue) value);
			
		}
		

		public void terminate(XDataContext context) {			 
				
		}
			
		/**
		 * Starts in the counting behaviour and is replaced on the first getResult call, after
		 * which iterate throws.
		 */
		private Behaviour behaviour= new IterationBehaviour();
		
		private abstract class Behaviour {
			public abstract void iterate(Value value);
			public abstract void getResult(Value value);
		}
		
		
		private class IterationBehaviour extends Behaviour {
			public void iterate(Value value) {
				// Every row overwrites the bucket count, so the value read from the last row is
				// the one used.
				nBuckets = value.getInteger();
			}

			// first result request switches to the result pass
			public void getResult(Value value) {
				behaviour = new ResultBehaviour();
				behaviour.getResult(value);
			}			
		}	
		
		private class ResultBehaviour extends Behaviour {
			int bucketCapacity;
			int extraItems;

			 ResultBehaviour() {
				 
				// A bucket count of zero makes this integer division throw ArithmeticException.
				// Example: 10 rows and 3 buckets give a capacity of 3 with 1 leftover row, so the
				// capacity becomes 4.
				bucketCapacity =  count / nBuckets;
				extraItems =  count % nBuckets;	
				if (extraItems>0)
					bucketCapacity++;	
				
				currentBucketNo = 1;
				itemsInCurrentBucket=0;
			}

			public void iterate(Value theValue) {
				throw new UnsupportedOperationException();
			}

			public void getResult(Value value) {
				// Continuing the example: rows 1 to 4 get bucket 1. On row 5 the last leftover is
				// used up, so the capacity drops to 3, and rows 5 to 7 get bucket 2 while rows 8
				// to 10 get bucket 3. With 2 rows and 5 buckets the capacity is 1, so rows get
				// buckets 1 and 2.
				if (itemsInCurrentBucket == bucketCapacity) {
					itemsInCurrentBucket = 0;
					if (extraItems>0) {
						extraItems--;
						if (extraItems==0)  {
							bucketCapacity--;
						}							
					} 
					currentBucketNo++;					
				} 
				value.set(currentBucketNo);
				itemsInCurrentBucket++;
			}
			private int currentBucketNo;
			private int itemsInCurrentBucket;
		}

		

	}
	
	public Ntile() {super("Ntile", ACCEPTED_TYPES, false);}

    /**
	 * @return true since this set function is called on two passes.
	 */
    @Override
	public boolean isTwoPass() {
		return true;
	}

    /**
	 * 
	 * @return false
	 */
    @Override
	public boolean isAggregate() {
		return false;	// It is aggregate but it will not be called using aggregate setfunction interface.
	}

	public IDataType getResultDataTypeImpl( IDataType[] oDataTypes )  {return getOutputType( oDataTypes );}
	
	public ISetFunctionState initialize(XDataContext context,IParameterEvaluator pEvaluator, IDataType type)
	{
      return new State();
   }   
			
	public static IDataType getOutputType( IDataType[] oDataTypes )
	{
       // The result is always an integer bucket number, whatever the argument type.
       return DataTypeFactory.getIntegerType();
	}


}
