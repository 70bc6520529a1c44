/*
 * Tracks the difference between consecutive non-null numeric inputs. Each non-null value has the
 * previous non-null value subtracted from it, and the result is the last such difference. The
 * format of that difference comes from applying the format rules for Subtract to the two operands.
 * The state fills in iterateImpl and getResultImpl, which come from a shared base for set
 * functions that may be distinct.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.DistinctSetFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.function.operator.Add;
import com.norbevia.xqe.runtree.XDataContext;

public class Difference extends SetFunction {
	//define accept types
    public static final byte[][] ACCEPTED_TYPES = {
        {   4, 
			6, 
			8,
			10,
			11,
			12 }};
	
	public Difference() {
		super("Difference", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type) {
		return new State( context, type, isDistinct( ) );
	}
	
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
	
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		//the output type is the one of adding two input values
		return Add.getOutputType( new IDataType[]{ oDataTypes[0], oDataTypes[0] } );
	}

	public static class State extends DistinctSetFunctionState {
		//define previous value and result
		private Value stored;
		private NumericValue diff;
		private int count = 0;
		
		//format manager resolving the result format
		private SetFunctionsFormatManager formatManager = new DifferenceFormatManager();
		
		public State() {}

		public State(XDataContext context, IDataType type, boolean isDistinct) {
			super(context, type, isDistinct);
			// The previous value and the difference are both created from the input type and are
			// cast to numeric values.
			stored = (NumericValue) type.createValue( );
			diff = (NumericValue) type.createValue( );
		}

		protected void iterateImpl(XDataContext context, IValue value) {
			// Nulls still count as rows, even though they are skipped below.
			count++;
			
			//do not calculate for null values
			if (value.isNull( ))
				return;
			// The first non-null value has nothing to subtract from, so it is only stored. With
			// inputs 3, null, 10, 4, the difference becomes 7 and then -6, and the result is -6.
			if (!stored.isNull( ))
			{	
				//record result
				diff.set( value );
				diff.subtract( stored );
				//do format operation
				formatManager.clear();
				// The formats are cleared before each pair, so the result's format reflects only
				// the last two operands.
				formatManager.iterateFormat( (Value) value );
				formatManager.iterateFormat( stored );				
			}
			stored.set( value );
			
		}

		public long getCount() {
			return count;
		}
		
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			// Only the count goes down: the stored value and the difference stay as they are.
			count--;
		}
		
		protected void getResultImpl(XDataContext context, IValue value) {
			//set format depending upon the parameter FormatId
			diff.setFormatId( formatManager.getResultFormat() );
			value.copyFrom( diff );
		}
	}
	
	public static class DifferenceFormatManager extends SetFunctionsFormatManager {		
		/**
		 * Applies the Subtract format rules to the input formats gathered from the last pair.
		 */
		protected FormatId calculateFormatId() {
			FormatService service = FormatService.getInstance();
			return service.formatResult( "Subtract", getInputFormatIdList() );
		}
	}
}
