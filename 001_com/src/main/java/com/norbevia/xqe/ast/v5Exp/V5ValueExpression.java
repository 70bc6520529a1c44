package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.function.character.Concat;
import com.norbevia.xqe.function.operator.Add;
import com.norbevia.xqe.function.operator.Divide;
import com.norbevia.xqe.function.operator.Multiply;
import com.norbevia.xqe.function.operator.Negate;
import com.norbevia.xqe.function.operator.Subtract;
import com.norbevia.xqe.transformation.decomposition.ValidateV5Expression;

import java.util.ArrayList;

/**
 ** This class handles the nodes where operands are combined by an operator
 ** (eg. plus, minus, concatenation, etc)
 */
public class V5ValueExpression extends AbstractV5ValueExpression
{

	public static final String NODE_TYPE_NAME = "V5ValueExpression";
	public static final int SUBTYPE_CONCATENATE = 0;
	public static final int SUBTYPE_MINUS = 1;
	public static final int SUBTYPE_PLUS = 2;
	public static final int SUBTYPE_DIVIDE = 3;
	public static final int SUBTYPE_MULTIPLY = 4;
	public static final int SUBTYPE_UNARYPLUS = 5;
	public static final int SUBTYPE_UNARYMINUS = 6;

	public static final String NODE_SUBTYPE_NAME_CONCATENATE = "||";
	public static final String NODE_SUBTYPE_NAME_MINUS = "-";
	public static final String NODE_SUBTYPE_NAME_PLUS = "+";
	public static final String NODE_SUBTYPE_NAME_DIVIDE = "/";
	public static final String NODE_SUBTYPE_NAME_MULTIPLY = "*";
	private static final String STRING = "string";

	@Override
	public boolean isOfCategory(int category)
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP) {
			return true;
		}
		else {
			return super.isOfCategory(category);
		}
	}

	public int getType(){
		return V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	public IDataType getDataType() {
		IDataType[] oDataTypes = getChildDataTypes();

		// A METADATATYPE operand in any position forces a double result, whatever the operator is.
		if(hasMetadataResultType(oDataTypes)) {
			return DoubleType.DOUBLETYPE;
		}

		IDataType result = null;

		// Unary plus also uses the negate rule, because the result type is the same for both.
		switch (mSubtype) {
		case SUBTYPE_CONCATENATE:
			result = Concat.getOutputType(oDataTypes);
			break;
		case SUBTYPE_MINUS:
			result = Subtract.getOutputType(oDataTypes);
			break;
		case SUBTYPE_PLUS:
			result = Add.getOutputType(oDataTypes);
			break;
		case SUBTYPE_DIVIDE:
			result = Divide.getOutputType(oDataTypes);
			break;
		case SUBTYPE_MULTIPLY:
			result = Multiply.getOutputType(oDataTypes);
			break;
		case SUBTYPE_UNARYPLUS:
		case SUBTYPE_UNARYMINUS:
			result = Negate.getOutputType(oDataTypes);
			break;
		// An unknown subtype gives null rather than a guessed type.
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Checks whether the node has a METADATATYPE argument type or not
	 *
	 * @param argumentTypes - The node's argument types
	 * @return boolean - true if the argument types contain METADATATYPE, otherwise false.
	 */
	private static boolean hasMetadataResultType(IDataType[] argumentTypes) {

		for(int i = 0; i < argumentTypes.length; i++) {
			if (argumentTypes[i] != null && argumentTypes[i].getSubType() == DataSubType.METADATATYPE) {
				return true;
			}
		}

		return false;
	}

	public boolean isMeasure(){

		int numberChildren = getNumberChildren();
		for(int i = 0 ; i < numberChildren; i++){
			// The cast assumes every child is a V5 node; one measure operand is enough to make the
			// whole expression a measure.
			if((((V5SimpleNode)getChild(i))).isMeasure()){
				return true;
			}
		}
		return false;
	}

	@Override
	public String getFormat(){
		String formatString = null;
		switch (getSubType()) {
		case SUBTYPE_DIVIDE:
		case SUBTYPE_MULTIPLY:
		{
			// Both format rules compare exactly a left and a right operand, so any other child
			// count is an internal error.
			if (getNumberChildren() != 2) {
				throwInternalError("invalid number of children");
			}
			//Rules are the following:
			// 0. Dividing a currency by a currency gives a plain number format
			// 1. If any of the children are percent then the other operand's format describes both
			// 2. If any of the children are integer then the result is the same format as the other child.
			// 3. If any of the children are number format then the result is the same format as the other child.
			// 4. Otherwise default to the left side format.
			String formatStringLeft = null;
			IXQEQueryNode childLeft = getChild(0);
			// A child that is not a V5 node gives a null format, which the rules below then see as
			// a non-match.
			if (childLeft instanceof V5SimpleNode) {
				formatStringLeft = ((V5SimpleNode)childLeft).getFormat();
			}
			String formatStringRight = null;
			IXQEQueryNode childRight = getChild(1);
			if (childRight instanceof V5SimpleNode) {
				formatStringRight = ((V5SimpleNode)childRight).getFormat();
			}
			// The currency rule is checked first, so currency divided by currency never reaches
			// the percent or integer rules.
			if (getSubType() == SUBTYPE_DIVIDE &&
					V5NodeFormatResolver.isCurrencyFormat(formatStringLeft) &&
					V5NodeFormatResolver.isCurrencyFormat(formatStringRight)) {
				return "<formatGroup><numberFormat/></formatGroup>";
			}
			else { 
				// The order of these checks sets precedence: percent first, then integer, then
				// number, and the left operand is tested before the right at each level.
				if (V5NodeFormatResolver.isPercentFormat(formatStringLeft)) {
					return formatStringRight;
				}
				else if (V5NodeFormatResolver.isPercentFormat(formatStringRight)) {
					return formatStringLeft;
				}
				else if (V5NodeFormatResolver.isIntegerFormat(formatStringLeft)) {
					return formatStringRight;
				}
				else if (V5NodeFormatResolver.isIntegerFormat(formatStringRight)) {
					return formatStringLeft;
				}
				else if (V5NodeFormatResolver.isNumberFormat(formatStringLeft)) {
					return formatStringRight;
				}
				else if (V5NodeFormatResolver.isNumberFormat(formatStringRight)) {
					return formatStringLeft;
				}
				else {
					// If no rule applies, the left format is returned, even when it is null.
					return formatStringLeft;
				}
			}
		}
		default:
			formatString = super.getFormat();
		}
		return formatString;

	}

	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)
	{
		IDataType expectedDataType = null;

		// Binary operators infer an operand's type from a sibling, while unary ones have only the
		// parent to go by.
		if((getSubType() != SUBTYPE_UNARYPLUS) && (getSubType() != SUBTYPE_UNARYMINUS))
		{

			// Need to handle the case where the previous sibling is an X_ALI_FIXEDEXPRESSION node with no datatype,
			// as there is no way of determining what the expected datatype of the fixed expression is when debugging
			// i.e. 1, 2+3 has no way of determining what the datatype for '1' is. However, because we are building this
			// in v5 mode, we are able to climb up the tree to get information from the parent
			// i.e. v5Range(ANY others SORTING nondecreasing, 1, 2+3)

			IXQEQueryNode lhs = getFirstSiblingAtIndex(index);

			// A fixed expression with no datatype property gives no type to copy, so the expected
			// type is taken from the enclosing node instead.
			if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER && lhs.getPropertyValue("datatype") == null)
			{
				IXQEQueryNode parent = getParent();
				// Data item wrappers of type 101003 are skipped by stepping through each wrapper's
				// first child until a node of another type is reached.
				for (; parent.getType() == V5NodeTypeEnum.DATAITEM; parent = parent.getChild(0));
				// If the descent lands back on this node, no parent context exists and the
				// expected type stays null.
				if(parent != this) {
					if(parent.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE) == true) {
						expectedDataType = ((V5SimpleNode)parent).getDataTypeOfV5ParameterChildAtIndex(parent.getPositionOfChild(this));
					} else {
						expectedDataType = super.getDataTypeOfV5ParameterChildAtIndex(parent.getPositionOfChild(this));
					}
				}
			}
			else {
				IXQEQueryNode leftExprNode = lhs;
				// here we want to see how to deal with this case where the left sibling is an RQP reference
				// so we have to find what it is pointing to
				if (lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
					RQPDataItem proj = ((RQPDataItemRef) lhs).getReferencedItem();
					leftExprNode = proj.getExpression();
				}
				if (leftExprNode instanceof V5SimpleNode) {
					expectedDataType = ((V5SimpleNode)leftExprNode).getDataType();
				}
				else {
					// here based on the operation we want to do something
					// i.e. for minus...then what would make sense is if the child sibling
					// of the left sibling is an integer then it would be integer...
					// i.e. for [Expr] and [Expression] - 5...
					expectedDataType = findDataTypeBasedOnKnownType(getSubType(), expectedDataType, 2-index);
				}
			}
		}
		else
		{
			// unary operators take the expected type from their parent
			IXQEQueryNode parent = getParent();
			// A V5 parent can infer this position itself; any other parent falls back to the
			// inherited lookup.
			if(parent.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE) == true) {
				expectedDataType = ((V5SimpleNode)parent).getDataTypeOfV5ParameterChildAtIndex(parent.getPositionOfChild(this));
			} else {
				expectedDataType = super.getDataTypeOfV5ParameterChildAtIndex(parent.getPositionOfChild(this));
			}

		}

		return expectedDataType;

	}

	// this tries to find the right kind of datatype to use based on a mapping table... if it can't
	// find a datatype it returns null
	private IDataType findDataTypeBasedOnKnownType(int opType, IDataType knownType, int siblingPos) {
		// Each row holds three types, and the lookup works only on columns 1 and 2: a match in one
		// column gives the type in the other.
		IDataType[][] addDTTable = new IDataType[][] {
				{TimestampType.TIMESTAMPTYPE, DateType.DATETYPE, TimeType.TIMETYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, DateType.DATETYPE, TimeWithTZType.TIMEWITHTZTYPE},
				{DateType.DATETYPE, DateType.DATETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{DateType.DATETYPE, DateType.DATETYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{TimestampType.TIMESTAMPTYPE, TimeType.TIMETYPE, DateType.DATETYPE},
				{TimeType.TIMETYPE, TimeType.TIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimeWithTZType.TIMEWITHTZTYPE, DateType.DATETYPE},
				{TimeWithTZType.TIMEWITHTZTYPE, TimeWithTZType.TIMEWITHTZTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{TimestampType.TIMESTAMPTYPE, TimestampType.TIMESTAMPTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{TimestampType.TIMESTAMPTYPE, TimestampType.TIMESTAMPTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{TimeType.TIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimeType.TIMETYPE},
				{TimeWithTZType.TIMEWITHTZTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimeWithTZType.TIMEWITHTZTYPE},
				{DateType.DATETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, DateType.DATETYPE},
				{TimestampType.TIMESTAMPTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampType.TIMESTAMPTYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{DateType.DATETYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, DateType.DATETYPE},
				{TimestampType.TIMESTAMPTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, TimestampType.TIMESTAMPTYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE}
		};

		IDataType[][] subtractDTTable = new IDataType[][] {


				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, DateType.DATETYPE, DateType.DATETYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, DateType.DATETYPE, TimestampType.TIMESTAMPTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, DateType.DATETYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE},
				{DateType.DATETYPE, DateType.DATETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{DateType.DATETYPE, DateType.DATETYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimeType.TIMETYPE, TimeType.TIMETYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimeType.TIMETYPE, TimeWithTZType.TIMEWITHTZTYPE},
				{TimeType.TIMETYPE, TimeType.TIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimeWithTZType.TIMEWITHTZTYPE, TimeWithTZType.TIMEWITHTZTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimeWithTZType.TIMEWITHTZTYPE, TimeType.TIMETYPE},
				{TimeWithTZType.TIMEWITHTZTYPE, TimeWithTZType.TIMEWITHTZTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampType.TIMESTAMPTYPE, TimestampType.TIMESTAMPTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampType.TIMESTAMPTYPE, DateType.DATETYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampType.TIMESTAMPTYPE, TimeWithTZType.TIMEWITHTZTYPE},
				{TimestampType.TIMESTAMPTYPE, TimestampType.TIMESTAMPTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{TimestampType.TIMESTAMPTYPE, TimestampType.TIMESTAMPTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, DateType.DATETYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimestampType.TIMESTAMPTYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{TimestampWithTZType.TIMESTAMPWITHTZTYPE, TimestampWithTZType.TIMESTAMPWITHTZTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE}
		};

		IDataType [][] multiplyDTTable = new IDataType[][] {
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntegerType.INTEGERTYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE},
				{IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntegerType.INTEGERTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE},
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntegerType.INTEGERTYPE},
				{IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntegerType.INTEGERTYPE}
		};

		IDataType[][] divideDTTable = new IDataType[][] {
				{IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE, IntegerType.INTEGERTYPE},
				{IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, IntegerType.INTEGERTYPE}
		};

		IDataType[][] tableToUse = null;
		switch (opType) {
		case SUBTYPE_MINUS:
			tableToUse = subtractDTTable;
			break;
		case SUBTYPE_PLUS:
			tableToUse = addDTTable;
			// Plus uses the add table, so the unknown operand's type is read from the matching
			// row.
			break;
		case SUBTYPE_DIVIDE:
			tableToUse = divideDTTable;
			break;
		case SUBTYPE_MULTIPLY:
			tableToUse = multiplyDTTable;
			break;
		}

		// For a concatenate or unary subtype no table is chosen, and the method returns null.
		if (tableToUse != null) {
			for (int i = 0; i < tableToUse.length; i++) {
				// siblingPos is compared as given; a knownType of null throws here unless the
				// operand column holds null.
				if (tableToUse[i][siblingPos] .equals(knownType)) {
					int pos = tableToUse[i].length;
					// The row length is 3, so siblingPos 1 reads column 2 and siblingPos 2 reads
					// column 1; siblingPos 0 would read index 3 and throw.
					return tableToUse[i][pos-siblingPos];
				}
			}
		}

		return null;
	}

	/**
	 * returns the node Sub-type Name, that is, an operator name
	 * e.g., "+" indicates the addition operator
	 *
	 * @return The operator name.
	 */
	public String getNodeSubTypeName() {
		String subTypeName = null;
		switch (mSubtype){
	    case SUBTYPE_CONCATENATE : subTypeName = NODE_SUBTYPE_NAME_CONCATENATE;
	    	break;
	    case SUBTYPE_MINUS     : subTypeName = NODE_SUBTYPE_NAME_MINUS;
	    	break;
	    case SUBTYPE_PLUS      : subTypeName = NODE_SUBTYPE_NAME_PLUS;
	    	break;
	    case SUBTYPE_DIVIDE    : subTypeName = NODE_SUBTYPE_NAME_DIVIDE;
	    	break;
	    case SUBTYPE_MULTIPLY  : subTypeName = NODE_SUBTYPE_NAME_MULTIPLY;
	    	break;
	    case SUBTYPE_UNARYPLUS : subTypeName = NODE_SUBTYPE_NAME_PLUS;
	    	break;
	    case SUBTYPE_UNARYMINUS: subTypeName = NODE_SUBTYPE_NAME_MINUS;
	    	break;
	    default: subTypeName = null;
		}
		return subTypeName;
	}

	/**
	 * sets the sub-type of the node to the given value.
	 * The native name of the node is also set to be the node sub-type name
	 *
	 * @param type the sub-type of the expression node
	 *
	 */
	@Override
	public void setSubType(int type) {
		super.setSubType(type);
		// The native name is kept in step with the subtype, because binary output writes it
		// between operands.
		setNativeName(getNodeSubTypeName());
	}
	
	public void writeFormattedText(StringBuilder buffer) {	

		// Unary forms are written by the parent class, since a single operand takes no infix
		// operator.
		if (getSubType() == SUBTYPE_UNARYPLUS || getSubType() == SUBTYPE_UNARYMINUS){
			super.writeFormattedText(buffer);
		} else {			
			IXQEQueryNode[] children = getChildren();    
			if(children.length>0){
				buffer.append("(");
				((V5QueryNode)children[0]).writeFormattedText(buffer);
				for(int i=1;i<children.length;i++){
					// The operator is repeated between every pair of operands, so three children
					// print as (a+b+c).
					buffer.append(getNativeName());
					((V5QueryNode)children[i]).writeFormattedText(buffer);
				}
				buffer.append(")");
			}
		}
	}

	/**
	 * Only concatenation is checked here, and it is rejected if any operand has a metadata type;
	 * all other subtypes return OK.
	 */
	@Override
	public ValidateV5Expression.ErrorCode validateExpression(ArrayList<String> parts) {

		ValidateV5Expression.ErrorCode ruleNumber = ValidateV5Expression.ErrorCode.OK;
		DataSubType dataSubType = null;		
		V5ExpressionTypeEnum  expressionType = null;
		
		int subType = getSubType();			
		switch (subType) {
		case SUBTYPE_CONCATENATE:
			// Datatype could be a measure, attribute or function add those details in to a UI message
			IXQEQueryNode[] operands = getChildren();
			for (IXQEQueryNode operand : operands) {
				
				if (operand instanceof V5SimpleNode) {
					IDataType dataType = ((V5SimpleNode) operand).getDataType();	
					expressionType = V5ExpressionCheck.getExpressionType(operand);
					if (dataType != null) {
						dataSubType = dataType.getSubType();
					}
				}
				
				// dataSubType is not reset per operand, so a metadata type seen on an earlier
				// operand is still in effect for later ones.
				if (dataSubType == DataSubType.METADATATYPE) {
					// Position is 1 indexed
					int nodePosition = operand.getParent().getPositionOfChild(operand)+1;
					// The cast assumes an ancestor of type 101003 exists, and that it is a V5 data
					// item.
					V5DataItem v5DataItem = (V5DataItem) getAncestorOfType(V5NodeTypeEnum.DATAITEM);
					// The message parts are added in a fixed order: the position counted from 1,
					// the operator, the item name, the expected type and, if known, the expression
					// kind.
					parts.add(String.valueOf(nodePosition));
					parts.add(getNativeName());
					parts.add(v5DataItem.getNameProperty());
					parts.add(STRING);
					
					if (expressionType != V5ExpressionTypeEnum.UNKNOWN) {					
						parts.add(expressionType.getExpressionTypeName());		
					}								
					return ValidateV5Expression.ErrorCode.InvalidFunctionParameter ;					
				}
			}
			break;
		default:
			break;
		}
		
		return ruleNumber;
	}
	
}
