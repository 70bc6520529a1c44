/*
 * Computes PERCENT_RANK, (rank - 1) / (rows - 1), for each row of an ordered set in two passes.
 * During the first pass, iterate receives a boolean that is true when a row starts a new peer
 * group. It writes the size of each finished group to an in-memory byte stream and counts the
 * rows. The first getResult call writes the last group's size and switches to a result behaviour,
 * which reads those sizes back in order and returns one rank per call.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PercentRank
   extends SetFunction
{

	public static class State implements ISetFunctionState {

		private int count = 0;

		public long getCount() {
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			BooleanValue value = (BooleanValue) pEvaluator
					.getParameter(context, 0);
			this.count++;
			behaviour.iterate(value);		
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			throw new UnsupportedOperationException();
		}

		public void getResult(XDataContext context, IValue value) {
			behaviour.getResult((Value) value);
			
		}

		public void terminate(XDataContext context) {			 
				
		}
		
		private ByteArrayOutputStream bo;
		private DataOutputStream output;
		private DataInputStream input;
		/**
		 * Switched from the iteration behaviour to the result behaviour on the first getResult
		 * call, after which iterate throws.
		 */
		private Behaviour behaviour= new IterationBehaviour();
		
		private abstract class Behaviour {
			public abstract void iterate(BooleanValue value);
			public abstract void getResult(Value value);
		}
		
		
		private class IterationBehaviour extends Behaviour {

			IterationBehaviour() {
				bo = new ByteArrayOutputStream();
				output = new DataOutputStream(bo);
				peerCount = 0;
			}

			// a true value starts a new peer group; the size of the previous group is recorded
			public void iterate(BooleanValue value) {
				// Example: flags false, false, true leave the sizes 2 and 1 in the stream once
				// getResult writes the final group.
				if (value.getBoolean()) {
					try {
						output.writeInt(peerCount);
						peerCount = 0;
					} catch (IOException e) {
						throw new XQERuntimeException(e);
					}
				}
				peerCount++;

			}

			public void getResult(Value value) {
				try {
					output.writeInt(peerCount);
				} catch (IOException e) {
					throw new XQERuntimeException(e);				}
				behaviour = new ResultBehaviour();
				behaviour.getResult(value);
			}
			private int peerCount;
		}

		
		private class ResultBehaviour extends Behaviour {

			 /**
			  * The stream is reopened for reading, and the writer and its buffer are released.
			  * Ranks start at 1.
			  */
			 ResultBehaviour() {
				input = new DataInputStream(new ByteArrayInputStream(bo
						.toByteArray()));
				output = null;
				bo = null;
				peerCount = 0;
				next = 1;
			}

			public void iterate(BooleanValue theValue) {
				throw new UnsupportedOperationException();
			}

			public void getResult(Value value) {
					
				// A set of zero or one rows gives 0.0, which also avoids dividing by zero.
				if (count<=1) {
					value.set(0d);
					return;
				}
				// When the current group is used up, the next size is read. Every row of that
				// group shares the rank equal to the first position in the group.
				if (peerCount<=0) {
					try {
						peerCount = input.readInt();
					} catch (IOException e) {
						throw new XQERuntimeException(e);
					}					
					rank = next; 
					next += peerCount;
				} 	
				// With the sizes 2 and 1 over 3 rows, the first two rows get rank 1, giving 0/2 =
				// 0.0, and the third row gets rank 3, giving 2/2 = 1.0.
				double f = rank-1;
				f /= (count-1);			
				value.set(f);
				peerCount--;				
			}

			private int peerCount;
			private int rank;
			private int next;
		}

		

	}
	
   public PercentRank()  {super("PercentRank", "percent_rank", ACCEPTED_TYPES, false, 0 );}

   @Override
   public boolean isAggregate() {
	return false;
   }

   @Override
   public boolean isTwoPass() {
	return true;
   }

   public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES};

   public IDataType getResultDataTypeImpl( IDataType[] oDataTypes )  {return PercentRank.getOutputType( oDataTypes );}
   
   public ISetFunctionState initialize(XDataContext context,IParameterEvaluator pEvaluator, IDataType type)
   {
      return new State();
   }   
   
   public static IDataType getOutputType( IDataType[] oDataTypes )
   {
	   // The result is always a double between 0 and 1, whatever the argument types.
	   return DataTypeFactory.getDoubleType();
   }
   
}

// eof
