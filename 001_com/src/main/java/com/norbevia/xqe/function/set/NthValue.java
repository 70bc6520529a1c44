/*
 * Returns the n-th value of a set, counted from the first row or, with the FROM LAST option, from
 * the last. The constructor reads the option arguments, and the first iterate call reads n and
 * creates the result holder from the first value's type. Each later row either fills the result
 * directly or passes through a sliding window. With IGNORE NULLS, null rows are skipped and do not
 * advance the position.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.LinkedList;
import java.util.List;

public class NthValue
   extends SetFunction
{
	public static class State implements ISetFunctionState {

		private int count = 0;
		private Value resultValue;
		private int offset;
		private boolean ignoreNulls = false;
		private boolean fromLast = false;
		private List<Value> lastNList;

		/**
		 * With four or more arguments, argument 2 chooses FROM LAST and argument 3 chooses IGNORE
		 * NULLS. With exactly three arguments, argument 2 may be either option. Any other text
		 * leaves the defaults of from first and respecting nulls.
		 */
		public State(XDataContext context, IParameterEvaluator pEvaluator) {
			int nArgs = pEvaluator.getParameterCount();
			if (nArgs > NULL_TREATMENT_INDEX) {
				String fromFirstOrLast = pEvaluator.getParameter(context, 2)
						.toString();
				if (fromFirstOrLast.equals(FROMLAST))
					fromLast = true;

				String nullTreatment = pEvaluator.getParameter(context,
						NULL_TREATMENT_INDEX).toString();
				if (nullTreatment.equals(IGNORNULLS))
					ignoreNulls = true;

			} else if (nArgs > 2) {
				String option = pEvaluator.getParameter(context, 2).toString();
				if (option.equals(FROMLAST))
					fromLast = true;
				else if (option.equals(IGNORNULLS))
					ignoreNulls = true;
			}
		}



		public long getCount() {
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			
			
			Value value = (Value)pEvaluator.getParameter(context, 0);
			// count is still 0 here on the first counted row. With IGNORE NULLS it also stays 0
			// across leading nulls, so n is read again on the next row.
			if (count == 0) {
				offset = ((Value) pEvaluator.getParameter(context, 1)).getInteger();
				// n must be at least 1; zero or a negative value raises an out-of-range error.
				if (offset<=0) {
					throw new XQERuntimeException(XQEMessageKeys.DAT_NumericValueOutOfRange);
				}
				resultValue = (Value) value.getDataType().createValue(context.getLocalCollator());
			}
			
			if(ignoreNulls && value.isNull()) {
				return;
			} 
			
			count++;			
			// Example from first with n=3 and rows a, b, c, d: the copy happens when count reaches
			// 3, so the result is c and later rows leave it alone.
			if (!fromLast) {
				if (count == offset) {
					resultValue.copyFrom(value);
				}
			} else {
				// keep a sliding window of the last values; the one dropped is the offset-th from the end
				if (lastNList == null) {
					lastNList = new LinkedList<Value>();
				}
				// Example with n=2 and rows a, b, c, d: the list reaches size 2 at b and yields a,
				// at c it yields b, and at d it yields c. The result is always the value n-1 rows
				// before the latest one.
				lastNList.add((Value) value.copy());
				if (lastNList.size() == offset) {
					resultValue.copyFrom(lastNList.remove(0));
				}
			}
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			throw new UnsupportedOperationException();
		}

		public void getResult(XDataContext context, IValue value) {
			// If fewer than n rows were counted, nothing was copied in, so the result is whatever
			// the freshly created value holds.
			value.copyFrom(resultValue);
		}

		public void terminate(XDataContext context) {			 
				
		}

		private static final int NULL_TREATMENT_INDEX = 3;
		private static final String FROMLAST ="FROM LAST";
		private static final String IGNORNULLS = "IGNORE NULLS";
	}

	/**
	 * The SQL name is nth_value, and the argument types are checked against ACCEPTED_TYPES.
	 */
	public NthValue()  {super("NthValue", "nth_value", ACCEPTED_TYPES, false, 2);}
   
   @Override
   public boolean isAggregate() {
	return true;
   }

   @Override
   public boolean isTwoPass() {
	return false;
   }

   public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES,
	DataTypeCode.ALL_NUMERIC_TYPES, DataTypeCode.ALL_CHARACTER_TYPES, DataTypeCode.ALL_CHARACTER_TYPES};

   public IDataType getResultDataTypeImpl( IDataType[] oDataTypes )  {return NthValue.getOutputType( oDataTypes );}
   
   public ISetFunctionState initialize(XDataContext context,IParameterEvaluator pEvaluator, IDataType type)
   {
      return new State(context, pEvaluator);
   }   
   
   public static IDataType getOutputType( IDataType[] oDataTypes )
   {
	   return oDataTypes[0];
   }
   
}

// eof
