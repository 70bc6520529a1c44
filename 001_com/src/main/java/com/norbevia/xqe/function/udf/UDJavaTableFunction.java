/*
 * Runs a static Java method as a table function and turns the JDBC ResultSet it returns into
 * engine rows. execute wraps an inner result set whose constructor calls the method at once
 * through invokeMethod. If the given rowset info has no columns yet, that constructor builds the
 * schema from the JDBC metadata. Each iterator then copies JDBC rows into engine values, either
 * one reused row per nextImpl call or up to a full vector batch per nextBatch call. invokeMethod
 * turns the engine parameter values into the method's argument classes and packs any trailing
 * varargs into an array. isValid and getErrors report the error list given at construction.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataLinkValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class UDJavaTableFunction extends UDTableFunction implements IFunctionState {
	static final long serialVersionUID = 539883639050706431L;
	/**
	 * The reflected method; invokeMethod calls it with a null receiver, so it must be static.
	 */
	private Method fMethod;
	/**
	 * isValid is true only while this list is empty.
	 */
	private ErrorList errorList;

	public UDJavaTableFunction(String fName, IDataType[] udfArgumentTypes) {
		super(fName, udfArgumentTypes);
	}

	public UDJavaTableFunction(SQLCreateFunction ddlNode) {
		super(ddlNode);
	}

	public UDJavaTableFunction(SQLCreateFunction ddlNode, Method udfMethod, ErrorList udfErrorList) {
		this(ddlNode);
		fMethod = udfMethod;
		errorList = udfErrorList;
	}

	@Override
	public ITabularResultSet execute(XDataContext context, IParameterEvaluator pEvaluator, IRowsetInfo rowsetInfo) {
		// The inner result set calls the Java method in its own constructor, so the method runs
		// when execute is called, not when iteration starts.
		return new TabularHybridResultSet(context, new UDTableFunctionResultSet(context, pEvaluator, rowsetInfo));
	}

	/**
	 * @return the resultType
	 */
	@Override
	public IDataType getResultDataType(SQLTableFunction function) {
		// Returns the stored result type and ignores the function node passed in.
		return resultType;
	}
	
	@Override
	public String getJarName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getClassName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMethodName() {
		throw new UnsupportedOperationException();
	}
	
	public Method getMethod() {
		return fMethod;
	}

	@Override
	public boolean isUDFunction() {
		return true;
	}
	
	/**
	 * Holds the open JDBC result set. The set opened in the constructor is used by the first
	 * iterator, and each iterator's release closes it.
	 */
	private final class UDTableFunctionResultSet extends XResultSetBase implements ITabularResultSet {
		private IParameterEvaluator pEvaluator;
		private ResultSet resultSet;
		private XVectorContext vContext;

		public UDTableFunctionResultSet(XDataContext context, IParameterEvaluator parameterEvaluator, IRowsetInfo theRowsetInfo) {
			super(context, context.getNodeId());
			pEvaluator = parameterEvaluator;
			// Assumes the evaluator also implements IVectorContext. The context it gives may be
			// null, in which case iterators build no batch.
			vContext = ((IVectorContext)pEvaluator).getVectorizationContext();
			try {
				resultSet = invokeMethod(context, pEvaluator, UDJavaTableFunction.this.fMethod);
				// Only when the caller's rowset info has no columns is the schema derived from
				// JDBC. Columns are 1-based there, so a set with 3 columns is read at indexes 1, 2
				// and 3 and added in that order.
				if (theRowsetInfo.getNumColumns() == 0 ) {
					ResultSetMetaData metadata = resultSet.getMetaData();
					for (int i = 0; i < metadata.getColumnCount(); i++) {
						ColumnInfo columnInfo = new ColumnInfo(metadata.getColumnName(i + 1), DataTypeFactory.createDataTypeFromStandardJDBCType(metadata, i + 1));
						theRowsetInfo.addColumnInfo(columnInfo);
					}
				}
				setTabularRowsetInfo(theRowsetInfo);
			} catch (Exception e) {
				// Failures from the call or from the metadata, including SQLException, reach the
				// caller wrapped in XQERuntimeException.
				throw XQERuntimeException.wrap(e);
			}
		}

		/**
		 * Nothing to free here, because closing the JDBC set is done by the iterator's release.
		 */
		@Override
		public void releaseImpl() {
		}

		/**
		 * Scrollable access is not supported.
		 */
		@Override
		public IScrollableIterator getScrollableTabularIterator() {
			throw new UnsupportedOperationException();
		}

		/**
		 * @return an iterator giving row based access to a flatrowset.
		 */
		@Override
		public ITabularIterator getTabularIterator() {
			return new UDTableFunctionIterator(getDataContext());
		}
		
		private final class UDTableFunctionIterator extends XTabularIterator {

			private int nRows;
			private IRow result;
			private XVectorRowBatch batch;
			private int nColumns;
			private boolean eod;

			private UDTableFunctionIterator(XDataContext context) {
				super(context, context.getNodeId());
				startTimer();

				// release sets resultSet to null, so an iterator created after an earlier one was
				// released calls the method again to get fresh rows.
				if (resultSet == null) {
					resultSet = invokeMethod(context, pEvaluator, fMethod);
				}

				nColumns = rowsetInfo.getNumColumns();
				// One row value is created and overwritten by every nextImpl call, so a caller
				// that keeps a row must copy it before asking for the next one.
				result = (IRow)(DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo));
				if (vContext != null) {
					// Batches exist only when a vectorization context was available; nextBatch
					// depends on this batch.
					batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());
				}
				stopTimer();
			}

			@Override
			public Object nextImpl() {
				// Cancellation is checked before each row is fetched.
				if (context.isCanceled())
					throw new OperationCanceledException(context.getCancelSource());

				try {
					// A null return tells the caller there are no more rows.
					if (!resultSet.next())
						return null;

					// Counts rows consumed in both row and batch mode; getIndex reports it.
					++nRows;
					for (int i = 0; i < nColumns; i++) {
						Value value = (Value)result.getColumn(i);
						// The reader is chosen by the type of the row's own column value, so each
						// engine type is filled by the matching JDBC getter.
						switch (value.getDataType().getCCLTypeCode()) {
						
						case DataTypeCode.CCLDTYPESTRING:
						case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
						case DataTypeCode.CCLDTYPENCHAR:
						case DataTypeCode.CCLDTYPENVARCHAR:
							value.set(resultSet.getString(i + 1));
							break;

						case DataTypeCode.CCLDTYPEINT16:
							value.set(resultSet.getShort(i + 1));
							break;

						case DataTypeCode.CCLDTYPEINT32:
							value.set(resultSet.getInt(i + 1));
							break;

						case DataTypeCode.CCLDTYPEINT64:
							value.set(resultSet.getLong(i + 1));
							break;
		
						case DataTypeCode.CCLDTYPEFLOAT:
							value.set(resultSet.getFloat(i + 1));
							break;

						case DataTypeCode.CCLDTYPEDOUBLE:
							value.set(resultSet.getDouble(i + 1));
							break;
		
						case DataTypeCode.CCLDTYPEDECIMAL:
							value.set(resultSet.getBigDecimal(i + 1));
							break;
							
						// Interval, zoned time, zoned timestamp and XML columns are read as text
						// and set from that string.
						case DataTypeCode.CCLDTYPEYMINTERVAL:
						case DataTypeCode.CCLDTYPEINTERVAL2:
							value.set(resultSet.getString(i + 1));
							break;
		
						case DataTypeCode.CCLDTYPEBLOB:
							value.set(resultSet.getBlob(i + 1));
							break;

						case DataTypeCode.CCLDTYPEBINARY:
						case DataTypeCode.CCLDTYPEVARBINARY:
							value.set(resultSet.getBytes(i + 1));
							break;
							
						case DataTypeCode.CCLDTYPETEXTBLOB:
							value.set(resultSet.getClob(i + 1));
							break;
							
						case DataTypeCode.CCLDTYPEURL:
							((DataLinkValue)value).set(resultSet.getURL(i + 1));
							break;

						case DataTypeCode.CCLDTYPEBOOLEAN:
							value.set(resultSet.getBoolean(i + 1));
							break;
											
						case DataTypeCode.CCLDTYPETIMETZ:
							value.set(resultSet.getString(i + 1));
							break;
						
						case DataTypeCode.CCLDTYPETIMESTAMPTZ:
							value.set(resultSet.getString(i + 1));
							break;

						case DataTypeCode.CCLDTYPEDATE2:
							value.set(resultSet.getDate(i + 1));
							break;							

						case DataTypeCode.CCLDTYPETIME2:
							value.set(resultSet.getTime(i + 1));
							break;
		
						case DataTypeCode.CCLDTYPETIMESTAMP2:
							value.set(resultSet.getTimestamp(i + 1));
							break;
							
						case DataTypeCode.CCLDTYPEXML:
							value.set(resultSet.getString(i + 1));
							break;
						
						case DataTypeCode.CCLDTYPEARRAY:
							value.set(resultSet.getArray(i + 1));
							break;
							
						case DataTypeCode.CCLDTYPEJAVAOBJECT:
							value.set(resultSet.getObject(i + 1));
							break;
							
						case DataTypeCode.CCLDTYPEREF:
							value.set(resultSet.getObject(i + 1));
							break;
		
						// Type codes not listed here are not read from the JDBC set.
						default:
							break;
						}
						
						// Primitive JDBC getters return 0 or false for SQL NULL, so the null state
						// has to come from wasNull after the read.
						if (resultSet.wasNull()) {
							value.setNull();
						}
					}
				}
				catch (Throwable e) {
					// Any throwable, including errors raised by the JDBC driver, is wrapped in
					// XQERuntimeException.
					throw new XQERuntimeException(e);
				}
				return result;
			}

			@Override
			public Object nextBatch() {
				if (context.isCanceled())
					throw new OperationCanceledException(context.getCancelSource());

				// The batch object is reused, so it is cleared before it is filled again.
				batch.reset();
				// Once the JDBC set has run out, later calls return an empty batch marked eod
				// without calling next again. With 2500 rows and a maximum batch size of 1024, the
				// calls return 1024, 1024 and 452 rows, and then an empty batch marked eod.
				if (eod) {
					batch.eod = true;
					return batch;
				}
				try {
					while (batch.size != batch.maxBatchSize && !eod) {						
						if (!resultSet.next()) {
							eod = true;
							break;
						}
						++nRows;
						for (int i = 0; i < nColumns; i++) {
							ColumnVector vector = batch.columns[i];							
							// Unlike nextImpl, the column type comes from the rowset info, and
							// each value is written at row position batch.size in that column's
							// vector.
							switch (rowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode()) {
							
							case DataTypeCode.CCLDTYPESTRING:
							case DataTypeCode.CCLDTYPEYMINTERVAL:
							case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
							case DataTypeCode.CCLDTYPETIMETZ:
							case DataTypeCode.CCLDTYPETIMESTAMPTZ:
							case DataTypeCode.CCLDTYPENCHAR:
							case DataTypeCode.CCLDTYPENVARCHAR:
							case DataTypeCode.CCLDTYPEINTERVAL2:
							case DataTypeCode.CCLDTYPEXML:
								vector.assign(batch.size, resultSet.getString(i + 1));
								break;
								
							case DataTypeCode.CCLDTYPEINT16:
								vector.assign(batch.size, Short.valueOf(resultSet.getShort(i + 1)));
								break;
								
							case DataTypeCode.CCLDTYPEINT32:
								vector.assign(batch.size, Integer.valueOf(resultSet.getInt(i + 1)));
								break;
								
							case DataTypeCode.CCLDTYPEINT64:
								vector.assign(batch.size, Long.valueOf(resultSet.getLong(i + 1)));
								break;
			
							case DataTypeCode.CCLDTYPEFLOAT:
								vector.assign(batch.size, Float.valueOf(resultSet.getFloat(i + 1)));
								break;
								
							case DataTypeCode.CCLDTYPEDOUBLE:
								vector.assign(batch.size, Double.valueOf(resultSet.getDouble(i + 1)));
								break;
			
							case DataTypeCode.CCLDTYPEDECIMAL:
								vector.assign(batch.size, resultSet.getBigDecimal(i + 1));
								break;
								
							// These large-object, URL, array, object and reference types cannot be
							// put in a vector. The exception is caught below and rethrown wrapped
							// in XQERuntimeException.
							case DataTypeCode.CCLDTYPEBLOB:
							case DataTypeCode.CCLDTYPETEXTBLOB:
							case DataTypeCode.CCLDTYPEURL:
							case DataTypeCode.CCLDTYPEARRAY:
							case DataTypeCode.CCLDTYPEJAVAOBJECT:
							case DataTypeCode.CCLDTYPEREF:
								throw new UnsupportedOperationException("Invalid data type.");
	
							case DataTypeCode.CCLDTYPEBINARY:
							case DataTypeCode.CCLDTYPEVARBINARY:
								vector.assign(batch.size, resultSet.getBytes(i + 1));
								break;
								
							case DataTypeCode.CCLDTYPEBOOLEAN:
								vector.assign(batch.size, Boolean.valueOf(resultSet.getBoolean(i + 1)));
								break;
								
							case DataTypeCode.CCLDTYPEDATE2:
								vector.assign(batch.size, resultSet.getDate(i + 1));
								break;							
			
							case DataTypeCode.CCLDTYPETIME2:
								vector.assign(batch.size, resultSet.getTime(i + 1));
								break;
								
							case DataTypeCode.CCLDTYPETIMESTAMP2:
								vector.assign(batch.size, resultSet.getTimestamp(i + 1));
								break;
			
							default:
								break;
							}
							
							// The null flag is set at the same row position as the value that was
							// just written.
							if (resultSet.wasNull()) {
								vector.isNull[batch.size] = true;
							}
						}
						// The row position moves on only after every column is written, so all
						// vectors stay aligned on the same row.
						batch.size++;
					}
				}
				catch (Throwable e) {
					throw new XQERuntimeException(e);
				}
				return batch;
			}

			@Override
			public long getIndex() {
				return nRows;
			}
			
			@Override
			public void release() {
				try {
					// The reference is cleared so that the next iterator calls the method again
					// instead of reading a closed set.
					resultSet.close();
					resultSet = null;
				}
				catch (Throwable e) {
					throw new XQERuntimeException(e);					
				}
			}
		}

	}

	/**
	 * Invokes the class::method with the parameter values.  Override
	 * this if the desired method call behavior is different.<br>
	 * @param fMethod the method to invoke
	 * @param pEvaluator the parameter values to use when calling the method
	 */
	protected ResultSet invokeMethod(XDataContext context, IParameterEvaluator pEvaluator, Method fMethod) {
		ResultSet resultSet = null;
		// nArgs is the number of values actually supplied. nParameters starts as the declared
		// argument count, and argClass holds the method's Java parameter classes.
		int nArgs = pEvaluator.getParameterCount();
		Class<?>[] argClass = fMethod.getParameterTypes();
		int nParameters = getArgumentCount();
		Object[] args = new Object[nParameters];

		// For a varargs method the last declared parameter is the array, so only the ones before
		// it are filled one by one.
		if (fMethod.isVarArgs()) {
			nParameters--;
		}
		
		for (int i = 0; i < nParameters; i++) {
			Value pValue = (Value) pEvaluator.getParameter(context, i);
            // A parameter class that accepts the engine Value gets it as is; any other class gets
            // the value converted by getObject.
            if (argClass[i].isInstance(pValue))
            	args[i] = pValue;
            else
            	args[i] = getObject(argClass[i], pValue);
		}
		
		if (fMethod.isVarArgs()) {
			// The trailing values go into an array of the component type. For a method with 2
			// declared parameters, the last one varargs, and 4 supplied values, index 0 is filled
			// directly and values 1 to 3 fill an array of length 3 placed in args[1].
			Class<?> clazz = argClass[nParameters].getComponentType();
			Object arr = Array.newInstance(clazz, nArgs - nParameters);
			for (int j = nParameters, k = 0; j < nArgs; j++) {
				Value pValue = (Value) pEvaluator.getParameter(context, j);				
				Array.set(arr, k++, super.getObject(clazz, pValue));
			}
			
			args[nParameters] = arr;
		}
        
        try {
			// Exceptions thrown by the method and a result that is not a ResultSet are wrapped in
			// XQERuntimeException.
			resultSet = (ResultSet) fMethod.invoke(null, args);
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}

		return resultSet;
	}

	/**
	 *  @see com.norbevia.xqe.function.IFunctionState#isValid()
	 */
	@Override
	public boolean isValid() {
		return errorList.isEmpty();
	}

	/**
	 *  @see com.norbevia.xqe.function.IFunctionState#getErrors() 
	 */
	@Override
	public ErrorList getErrors() {
		return errorList;
	}

}
