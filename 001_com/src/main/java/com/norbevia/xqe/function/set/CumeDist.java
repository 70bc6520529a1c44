package com.norbevia.xqe.function.set;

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

/**
* 
* Returns the value that represents cumulative distribution of column values. Cumulative distribution of 
* column values means relative position of each value with respect to other values.
*  
* */



public class CumeDist extends SetFunction 
{
	public static final byte[][] ACCEPTED_TYPES = new byte[0][];
	
	public CumeDist() 
	{
		super("CumeDist","cume_dist", ACCEPTED_TYPES, false);
	}
	
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State();
	}
	
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
	
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getDoubleType();
	}
	
	public boolean isAggregate() 
	{
		return false;
	}

	public boolean isTwoPass() 
	{
		return true;
	}	
	
	/**
	 * Two-pass state: the first pass writes peer group sizes to a byte stream, the second reads
	 * them back to produce one result per row.
	 */
	public static class State implements ISetFunctionState
	{
		private int count = 0;
		private ByteArrayOutputStream bo;
		private DataOutputStream output;
		private DataInputStream input;
		private Behaviour behaviour = new IterationBehaviour( );

		public long getCount() 
		{
			return count;
		}
		
		
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) 
		{
			// The parameter is a flag that is true when this row starts a new peer group, so input
			// must arrive sorted.
			BooleanValue value = (BooleanValue) pEvaluator.getParameter(context, 0);
			count++;

			behaviour.iterate(value);					
		}		

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) 
		{	
			throw new UnsupportedOperationException( );
		}
		
		public void getResult(XDataContext context, IValue value) 
		{	
			behaviour.getResult((Value) value);	
		}
		
		public void terminate(XDataContext context) {}
		
		/**
		 * Swapped from IterationBehaviour to ResultBehaviour on the first getResult call, so
		 * iterate after that throws.
		 */
		private abstract class Behaviour 
		{
			public abstract void iterate(BooleanValue value);
			public abstract void getResult(Value value);
		}
		
	    //first pass: records the size of each peer group
		private class IterationBehaviour extends Behaviour 
		{
			private int peerCount;
			
			IterationBehaviour( )
			{
				bo = new ByteArrayOutputStream( );
				output = new DataOutputStream( bo );
				peerCount = 0;
			}	
			
			public void iterate(BooleanValue theValue) 
			{
				boolean changed = theValue.getBoolean( ); 
				// if current value doesnot match the previous value, write the peer count
				// Presumes sorted input. If different then write peer count to stream
				if( changed )
				{
					try {
						output.writeInt( peerCount );
					} catch (IOException e) {
						throw new XQERuntimeException(e);
					}
					peerCount = 0;
				}
				peerCount++;
				
			}
			
			/**
			 * Called once at the end of the first pass: it flushes the last open peer group, then
			 * switches behaviour and serves the first result.
			 */
			public void getResult(Value value) 
			{
				// Output is cleared by ResultBehaviour, so this only happens if this behaviour is
				// reached again after the switch.
				if( output == null ) 
					throw new UnsupportedOperationException( );
				try {
					output.writeInt( peerCount );
				} catch (IOException e) {
					throw new XQERuntimeException(e);
				}
				behaviour = new ResultBehaviour( );
				behaviour.getResult(value);
			}
			
					
		}	
		
		
		//now starting the second iteration 
		private class ResultBehaviour extends Behaviour 
		{
	        // peer count will hold no of rows per VALUE
			private int peerCount;
			// cumeCount will keep track of cumulative counts
			private int cumeCount;
			
			ResultBehaviour( )
			{
				
				// Snapshot of all peer counts written in the first pass; the writer and buffer are
				// dropped so they cannot be written again.
				input = new DataInputStream( new ByteArrayInputStream( bo.toByteArray( ) ) );
				output = null;
				bo = null;
				cumeCount = 0;
				peerCount = 0;
		}
			
			public void iterate(BooleanValue theValue) 
			{
				throw new UnsupportedOperationException( );
			}
			
			public void getResult(Value value) 
			{
				// if no of rows in column is just 1, return 1
				if (count <= 1)
				{
					value.set( 1.0 );
					return;
				}
				// A new group is read only when the current one is used up, and every row in the
				// group gets the same cumulative fraction. Example: groups 2,1 over 3 rows give
				// 2/3, 2/3, 3/3.
				if (peerCount <= 0)
				{
					try {
						peerCount = input.readInt( );
					} catch (IOException e) {
						throw new XQERuntimeException(e);
					}
					cumeCount += peerCount;
				}
				
				double f = cumeCount;
				f /= count;
				value.set( f );
			    peerCount--;
				
			}
			
		}	

	}	
}
