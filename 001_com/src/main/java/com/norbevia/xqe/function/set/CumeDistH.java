/*
 * Computes the cumulative distribution of a hypothetical value within a set of rows. On the first
 * iterate, the evaluated parameters become a key row, which is written into a sort engine. After
 * that, the key row and each current row are written in, except that a row is left out when it or
 * the key reports null. getResult reads the sorted rows back, counts those that sort at or before
 * the key, and divides that count by the number of rows written. The sort direction follows the
 * supplied comparator.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.function.operator.Divide;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.util.SortEngine;

public class CumeDistH extends SetFunction {
	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES,
			DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES };
	
	public CumeDistH() {
		super("CumeDistH", "cume_dist", ACCEPTED_TYPES, false, 1);
	}
	
	public ISetFunctionState initialize(XDataContext context,
			IParameterEvaluator pEvaluator, IDataType type) {
		return new State(context, pEvaluator, type, getComparator());
	}
	
	/**
	 * The declared result type is whatever Divide gives for two integer operands, whatever the
	 * input types are.
	 */
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
		IDataType dType = DataTypeFactory.getIntegerType();
		return Divide.getOutputType(new IDataType[] { dType, dType });
	}
	
	/**
	 * Unlike the method above, this passes the given types straight to Divide.
	 */
	public static IDataType getOutputType(IDataType[] oDataTypes) {
		return Divide.getOutputType(oDataTypes);
	}
	

	protected static class State implements ISetFunctionState {
		private int count;
		private SortEngine sortEngine;
		
		private RowComparator rowComparator;
		private RowValue cumeRowValue;
		private IDataType inputType;
		private boolean ascending;


		public State(XDataContext context, IParameterEvaluator pEvaluator,
				IDataType type, ValueComparator comparator) {
			this.cumeRowValue = null;
			// Parameter 1 sets the type of the single column that the sort works on.
			this.inputType = pEvaluator.getParameterType(1);
			
			RowsetInfo rowsetInfo = new RowsetInfo();
			rowsetInfo.addColumnInfo(new ColumnInfo("inputColumn", this.inputType));
			
			OrderBy[] orderbyList = new OrderBy[1];
			
			Boolean isAscending = true;
			// The sort is ascending unless a comparator is given and its direction is negative.
			if(comparator != null && comparator.getDirection() < 0)
				isAscending = false;
			this.ascending = isAscending;
	            
           orderbyList[0] = new OrderBy(0, isAscending);
           this.rowComparator = new RowComparator(rowsetInfo, orderbyList);
      
			this.sortEngine = new SortEngine(context, rowsetInfo,
					rowComparator, false);
		
		}
		
		public long getCount() {
			return count;
		}
		
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			
			// The key row is captured only once, on the first call. The same call then goes on to
			// write the current row as well.
			if(this.cumeRowValue == null)
			{
				IValue[] cumeRow = pEvaluator.getParameters(context);
				this.cumeRowValue = DataValueFactory.createRowValue(cumeRow);
				count++;
				this.sortEngine.write(this.cumeRowValue);
			}
			
			// Add the current row to the sort
			RowValue inputRow = (RowValue)context.getCurrentRow();
			// When the key or the current row reports null, that row is neither counted nor
			// sorted.
			if(this.cumeRowValue.isNull() || inputRow.isNull())
				return;
			
			count++;
			// A copy is written so the sort keeps this row's values while the context moves on to
			// other rows.
			this.sortEngine.write((IRow)inputRow.copy());
		}
		
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			// do nothing

		}
		
		public void getResult(XDataContext context, IValue iValue) {
			Value value = (Value) iValue;
			// No rows were written, so the result is null rather than a division by zero.
			if (count == 0) {
				value.setNull();
				return;
			}

			RowValue key = this.cumeRowValue;
			int pos = 0;				
			// Counts sorted rows up to and including the first one that sorts after the
			// key, so ties with the key count as at or before it. Example: key 5 among 3,5,7 plus
			// itself gives pos 3 of 4, result 0.75.
			for(int i=1;i<=count;i++)
			{
				RowValue v = (RowValue)this.sortEngine.next();
				int c = v.compareTo(key);
				// In descending order, a row sorts after the key when it compares lower, so the
				// test for the break is flipped.
				if(ascending ? c > 0 : c < 0) // sortEngine is sorted and returns in that order
					break;
				pos++;
			}

			// The cast to double keeps the fraction: a pos of 2 and a count of 4 give 0.5, not 0.
			double cume = pos / (double) count;
			value.set(cume);
			// The sort is released once the key's position is known, so getResult reads the rows
			// back only once.
			this.sortEngine.release();
		}
		public void terminate(XDataContext context) {}

	}

}
