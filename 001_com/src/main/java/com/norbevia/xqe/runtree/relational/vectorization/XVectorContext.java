package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IntervalValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorCoalesce;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorCharLength;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorTrim;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorBloomFilter;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterInListDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterInListDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterInListLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterInListString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterIsNotNull;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterIsNull;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterLikeColumnScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterLogicalAnd;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterLogicalOr;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateCount;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateCountStar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateSumDecimal;
import com.norbevia.xqe.trace.XQETrace;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the scratch-column numbering for vectorized expressions. Scratch columns are numbered
 * after the input columns, and every expression built through this context allocates its output
 * column here.
 */
public class XVectorContext {
	
	/* Nested class to manage the output columns for vector expressions */
	private static class OutputColumnManager {
		
		/**
		 * The starting capacity of the type array. It grows by doubling once full, so there is no
		 * fixed limit on scratch columns.
		 */
		private static final int INITIAL_SIZE = 100;
		
		/**
		 * The number given to the first scratch column. Allocated numbers are this value plus the
		 * allocation index. For example, with 5 input columns the third allocation returns 7.
		 */
		private int firstScratchColumnNo;
		/* Array of output columns and their types */
		private int nScratchColumns = 0;
		private IDataType scratchColumnTypes[] = new IDataType[INITIAL_SIZE];
		
		protected OutputColumnManager(int initialOutputCol) {
			this.firstScratchColumnNo = initialOutputCol;
		}
		
		/**
		 * Records the column's type and returns a new column number. Numbers are handed out in
		 * allocation order and are never reused.
		 */
		public int allocateOutputColumn(IDataType columnType) {
			// Allocate a column for results 
			// return its unique number

			int newIndex = nScratchColumns;

			// The else branch only runs when the array is full, so nScratchColumns is at least 100
			// there. Doubling then gives capacity for the new entry, for example 100 to 200.
			if (nScratchColumns < scratchColumnTypes.length) {
				scratchColumnTypes[nScratchColumns++] = columnType;;
			} else {

				/*
				 * need to increase the size of the scratch columns
				 */
				scratchColumnTypes = Arrays.copyOf(scratchColumnTypes,
								2 * nScratchColumns);
				scratchColumnTypes[nScratchColumns++] = columnType;
			}

			// The returned number is absolute: the index is offset by the first scratch column
			// number.
			return firstScratchColumnNo + newIndex;
		}
	};

	/* Output column manager to allocate output columns for vector expressions */
	private OutputColumnManager ocm;
	
	/* Default constructor needs a column manager, start at scratch column 0 */
	public XVectorContext() {
		this.ocm = new OutputColumnManager(0);
	}
	
	/* Constructor for a specific number of input columns */
	public XVectorContext(int nColumns) {
		this.ocm = new OutputColumnManager(nColumns);
	}
	
	/* Constructor based on another context, sharing its column manager */
	public XVectorContext(int nColumns, XVectorContext vContext) {
		// Both contexts share one manager, so scratch numbers allocated through either context
		// never collide. nColumns is not used here; numbering continues from the shared manager's
		// start.
		this.ocm = vContext.ocm;
	}

	public int allocateOutputColumn(IDataType columnType) {
		return ocm.allocateOutputColumn(columnType);
	}

	/* Get a map of all scratch column numbers to their data types */
	public Map<Integer, IDataType> getScratchColumnTypeMap() {
		Map<Integer, IDataType> map = new HashMap<Integer, IDataType>();
	
		// Map keys are absolute column numbers, matching those returned by allocateOutputColumn.
		for (int i = 0; i < ocm.nScratchColumns; i++) {
			IDataType dType = ocm.scratchColumnTypes[i];
			map.put(i + ocm.firstScratchColumnNo, dType);
		}
	
		return map;
	}

	/* Create a vector expression node with a return type */
	public static XVectorExpression createVectorExpression(
				IPlanningEnvironment environment,
				XVectorContext vContext,
				Class<?> clazz,
				VectorOp vectorOp,
				IDataType returnType,
				Object[] arguments)
	{
		// Builds an expression node by reflection. The constructor's parameter count decides the
		// form. With no parameters it is a generic node. With as many parameters as arguments, the
		// arguments are passed as is. With one extra parameter, a newly allocated output column of
		// returnType is appended last.
		XQEIDGenerator nodeIdGenerator = environment.getNodeFactory()
				.getNodeIdGenerator();
		XVectorExpression vExpr = null;

		// Check the argument count with the constructor argument count 
		// A discrepancy of 1 means it is an output column
		Constructor<?> ctor = getConstructor(clazz, arguments, vectorOp);
		// With 2 arguments and a 3-parameter constructor, a scratch column is allocated and passed
		// as the third argument.
		int numParams = ctor.getParameterTypes().length;
		int argsLength = 0;
		if (arguments != null) {
			argsLength = arguments.length;
		}
		try {
			if (numParams == 0) {
				// Constructor is generic, no operation-specific constructor
				vExpr = (XVectorExpression) ctor.newInstance();
			} else if (numParams == argsLength ) {
				// Constructor is operation-specific, no output column
				vExpr = (XVectorExpression) ctor.newInstance(arguments);
			} else if (numParams == (argsLength + 1)) {
				// Constructor is operation-specific, with an output column
				Object[] newArgs = null;
	
				// Add the output column to the arguments
				int outputCol = vContext.allocateOutputColumn(returnType);
				// The output column is allocated before the constructor runs, so it stays
				// allocated even if instantiation then fails.
				newArgs = Arrays.copyOf(arguments, numParams);
				newArgs[numParams - 1] = outputCol;
	
				vExpr = (XVectorExpression) ctor.newInstance(newArgs);
			}
	
			vExpr.setNodeId(nodeIdGenerator.getNextID());
			vExpr.setPlanningEnvironment(environment);
			vExpr.setDataType(returnType);
		} catch (Exception ex) {
			// Any reflection or setup failure surfaces as an unchecked RuntimeException naming the
			// class.
			throw new RuntimeException("Could not instantiate " + 
						clazz.getSimpleName() + ", exception: " + ex);
		}
			
		return vExpr;
	}
	

	/**
	 * Wraps child in a cast node chosen from the child's type and the target type. The child must
	 * be an XVectorExpression. It returns the cast node's output column, which later nodes read
	 * instead of the child's.
	 */
	public static int generateCast(
				IPlanningEnvironment environment,
				XVectorContext vContext,
				IXQEQueryNode child, 
				IDataType returnType)
	{
		Object[] arguments = new Object[] {((XVectorExpression)child).getColumnNo()};
		Class<?> clazz = SQLCast.getVectorClass(((IValueExpression)child).getDataType(), returnType);

		XVectorExpression vExpr = createVectorExpression(environment, vContext, clazz,
				VectorOp.MAP, returnType, arguments);
		child.insertParent(vExpr);
		return vExpr.getColumnNo();
	}
	
	/*
	 * Generate a cast node.
	 */
	public static void generateCast(
				IPlanningEnvironment environment,
				XVectorContext vContext,
				IXQEQueryNode child,
				Class<?> clazz,
				IDataType returnType)
	{
		// On a literal, pull out the value, set the data type, and return
		if (child.getType() == SQLNodeTypeEnum.SQLLITERAL) {
			// A literal gets no cast node. It is retyped in place and its value is reset from its
			// string form, so conversion happens on the literal itself.
			SQLLiteral literalNode = (SQLLiteral)child;
			literalNode.setDataType(returnType);
			literalNode.setValue(literalNode.getValue().getString());
		} else {
			Object[] arguments = new Object[1];
			// 301032: column reference (SQLFid)
			if (child.getType() == SQLNodeTypeEnum.SQLFID) {
				arguments[0] = ((SQLFid) child).getVirtualColumnNo();
			} else {
				arguments[0] = ((XVectorExpression) child).getColumnNo();
			}
			XVectorExpression vExpr = createVectorExpression(environment, vContext, clazz,
					VectorOp.MAP, returnType, arguments);
			if (child.getType() == SQLNodeTypeEnum.SQLFID) {
				// A column reference is replaced by the cast node, which reads the column's
				// virtual column number. Any other expression keeps its place under the new cast
				// node.
				child.exchange(vExpr);
			} else {
				child.insertParent(vExpr);
			}
		}
	}
	
	/* Get the literal value for a node */
	public static Object getObjectForLiteral(SQLLiteral literal) {
		// Turns a literal into the object form used by vector code, keyed by type code. The first
		// group widens to long. Single-date values become milliseconds as a long. Timestamp-like
		// values become UnixTimestamp, and only codes 52 and 53 also carry the raw time zone
		// offset. Other types return the plain value object.
		IDataType dType = literal.getDataType();
		Value value = literal.getValue();

		switch(dType.getCCLTypeCode()) {
			case DataTypeCode.CCLDTYPEINT8:
			case DataTypeCode.CCLDTYPEINT16:
			case DataTypeCode.CCLDTYPEINT32:
				return ((Number)value.getObject()).longValue();

			case DataTypeCode.CCLDTYPEYMINTERVAL:
			case DataTypeCode.CCLDTYPEINTERVAL2:
				return new IntervalColumnVector.IntervalStruct(
								dType, ((IntervalValue)value).getSign(),
								((IntervalValue)value).getFields());

			case DataTypeCode.CCLDTYPETIMETZ:
			case DataTypeCode.CCLDTYPETIMESTAMPTZ:
				return new TimestampColumnVector.UnixTimestamp(
								dType.getCCLTypeCode(),
								((DateTimeValue)value).getMilliseconds(),
								((DateTimeValue)value).getNanoseconds(),
								((DateTimeValue)value).getTimeZone().getRawOffset());

			case DataTypeCode.CCLDTYPEDATE2:
				return ((DateValue)value).getMilliseconds();

			case DataTypeCode.CCLDTYPETIME2:
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				return new TimestampColumnVector.UnixTimestamp(
								dType.getCCLTypeCode(),
								((DateTimeValue)value).getMilliseconds(),
								((DateTimeValue)value).getNanoseconds());
			default:
				return value.getObject();
		}
	}

	/* Get the appropriate constructor for an operation
	 * Prefer the ctor with an output column if possible 
	 */
	private static Constructor<?> getConstructor(Class<?> clazz, Object[] arguments, VectorOp vectorOp) {
		try {
			// A class with a single declared constructor uses it regardless of argument count.
			Constructor<?> ctors[] = clazz.getDeclaredConstructors();	
			
			if (ctors.length == 1) {
				return ctors[0];
			}
			
			// When there are several constructors, a public no-argument constructor is required.
			// If it is missing, getConstructor throws before the search, and the error is wrapped
			// in XQERuntimeException.
			Constructor<?> defaultCtor = clazz.getConstructor();
			
			/* First, look for a constructor with the output column */
			for (Constructor<?> ctor : ctors) {
				// The output-column form (arguments plus one) is tried first, so it wins over an
				// exact-count match.
				if (ctor.getParameterTypes().length == (arguments.length + 1)) {
					return ctor;
				}
			}
			
			/* If not, look for the arguments */
			for (Constructor<?> ctor : ctors) {
				if (ctor.getParameterTypes().length == arguments.length) {
					return ctor;
				}
			}
			
			/* Default constructor as last resort */
			return defaultCtor;
		}
		catch (Exception e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Maps node names to classes. Prefixed and unprefixed names, such as XVectorFilterIsNull and
	 * XVectorIsNull, resolve to the same class. The map is concurrent because lookups also add to
	 * it.
	 */
	private static final ConcurrentMap<String, Class<?>> NAME_TO_CLASS_MAP = new ConcurrentHashMap<>();
	static {

		NAME_TO_CLASS_MAP.put("XVectorAggregateSumDecimal", XVectorAggregateSumDecimal.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterInListDecimal", XVectorFilterInListDecimal.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterInListDouble", XVectorFilterInListDouble.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterInListLong", XVectorFilterInListLong.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterInListString", XVectorFilterInListString.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterIsNotNull", XVectorFilterIsNotNull.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterIsNull", XVectorFilterIsNull.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterLikeColumnScalar", XVectorFilterLikeColumnScalar.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterLogicalAnd", XVectorFilterLogicalAnd.class);
		NAME_TO_CLASS_MAP.put("XVectorFilterLogicalOr", XVectorFilterLogicalOr.class);
		NAME_TO_CLASS_MAP.put("XVectorCoalesce", XVectorCoalesce.class);
		NAME_TO_CLASS_MAP.put("XVectorInListDecimal", XVectorFilterInListDecimal.class);
		NAME_TO_CLASS_MAP.put("XVectorInListDouble", XVectorFilterInListDouble.class);
		NAME_TO_CLASS_MAP.put("XVectorInListLong", XVectorFilterInListLong.class);
		NAME_TO_CLASS_MAP.put("XVectorInListString", XVectorFilterInListString.class);
		NAME_TO_CLASS_MAP.put("XVectorIsNotNull", XVectorFilterIsNotNull.class);
		NAME_TO_CLASS_MAP.put("XVectorIsNull", XVectorFilterIsNull.class);
		NAME_TO_CLASS_MAP.put("XVectorLikeColumnScalar", XVectorFilterLikeColumnScalar.class);
		NAME_TO_CLASS_MAP.put("XVectorLogicalAnd", XVectorFilterLogicalAnd.class);
		NAME_TO_CLASS_MAP.put("XVectorLogicalOr", XVectorFilterLogicalOr.class);
		NAME_TO_CLASS_MAP.put("XVectorBloomFilter", XVectorBloomFilter.class);
		NAME_TO_CLASS_MAP.put("XVectorCharLength", XVectorCharLength.class);
		NAME_TO_CLASS_MAP.put("XVectorTrim", XVectorTrim.class);

		NAME_TO_CLASS_MAP.put("XVectorAggregateCount", XVectorAggregateCount.class);
		NAME_TO_CLASS_MAP.put("XVectorAggregateCountStar", XVectorAggregateCountStar.class);
	}

	public static IXQEQueryNode getNodeByName(String name) {
		if (name == null) {
			return null;
		}

		// try static set of well known classes
		Class<?> clazz = NAME_TO_CLASS_MAP.get(name);

		// fallback: try dynamic
		if (clazz == null) {
			try {
				// Unknown names are looked up in the generated expressions package. A name not
				// found there yields null rather than an exception.
				String className = "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated." + name;
				clazz = Class.forName(className);

				// cache it for subsequent calls
				NAME_TO_CLASS_MAP.putIfAbsent(name, clazz);

			} catch (ClassNotFoundException e) {
				// not found
				return null;
			}

		}

		try {
			// Each call returns a new instance and needs an accessible no-argument constructor.
			return (IXQEQueryNode) clazz.newInstance();
		} catch (IllegalAccessException ex) {
			throw new XQERuntimeException(ex);
		} catch (InstantiationException ex) {
			throw new XQERuntimeException(ex);
		}
	}
	

	/**
	 * Get type name of a verticalized expression node.
	 * @param exprNode Expression node of interest.
	 * @return Type name.
	 */
	public static String getTypeName(IValueExpression exprNode)
	{
		return getTypeName(exprNode.getDataType());
	}

	/**
	 * Get type name of a verticalized expression.
	 * @param dataType Data Type of interest.
	 * @return Type name.
	 */
	public static String getTypeName(IDataType dataType)
	{
		return XVectorRowBatchUtil.getVectorTypeFromDataType(dataType).toString();
	}
	
	/* Parse the context for vectorized expressions */
	 public void capture(PlanningEnvironment env, Element inputNode) {
		/* Get columns for this Element */
		Attribute attribute = inputNode.attribute(ATTRIBUTE_COLUMNS);
		// Overwrites the first scratch column number from the plan. The scratch columns listed are
		// then allocated again in document order, so the numbers match those written by dumpInfo.
		// The columns attribute is required.
		ocm.firstScratchColumnNo = Integer.valueOf(attribute.getText());

		/* Parse the ScratchColumns if present */
		List<Element> children = inputNode.elements();
		if (children.size() > 0) {
			// Only the first child element is checked for the scratch column list.
			Element child = children.get(0);
			if (child.getName().equals(ELEMENT_SCRATCHCOLUMNS)) {
				children = child.elements();
				for (Element column : children) {
					IDataType dataType = DataTypeFactory.getType(column
								.attribute(ATTRIBUTE_DATATYPE).getValue());

					ocm.allocateOutputColumn(dataType);
				}
			}
		}
	}

	/**
	 * Dump information about this node.
	 * @param traceObj the object used for tracing operations on this node
	 */
	public void dumpInfo(XQETrace traceObj)
	{
		// Writes the same attribute and element names that capture reads back.
		traceObj.beginElement(getClass().getSimpleName());
		traceObj.attribute(ATTRIBUTE_COLUMNS, ocm.firstScratchColumnNo);
		traceObj.attribute(ATTRIBUTE_SCRATCHCOLUMNS, ocm.nScratchColumns);
		if (ocm.nScratchColumns > 0) {
			traceObj.beginElement(ELEMENT_SCRATCHCOLUMNS);
			for (int i = 0; i < ocm.nScratchColumns; i++) {
				traceObj.beginElement(ELEMENT_SCRATCHCOLUMN);

				IDataType dType = ocm.scratchColumnTypes[i];
				traceObj.attribute(ATTRIBUTE_COLUMNNO, ocm.firstScratchColumnNo + i);
				traceObj.attribute(ATTRIBUTE_DATATYPE, dType);
				traceObj.endElement();
			}
			traceObj.endElement();
		}
		traceObj.endElement();
	}
	
	/* Attribute and element names for vectorized plans */
	private static final String ATTRIBUTE_COLUMNNO = "columnNo";
	private static final String ATTRIBUTE_COLUMNS = "columns";
	private static final String ATTRIBUTE_SCRATCHCOLUMNS = "scratchColumns";
	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private static final String ELEMENT_SCRATCHCOLUMNS = "ScratchColumns";
	private static final String ELEMENT_SCRATCHCOLUMN = "ScratchColumn";
}
