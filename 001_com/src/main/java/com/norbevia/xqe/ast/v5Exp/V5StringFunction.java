/*
 * Represents one of several character or regex string functions in a V5 expression tree, with the
 * function chosen by an integer subtype. capture reads that subtype from the XML element's
 * "subtype" attribute and builds child nodes from the nested elements. The subtype has to be set
 * before getDataType, getName, getParameterType or getNativeName return anything meaningful for
 * it. Output and parameter types come from static helpers in the character and regex function
 * classes, picked by the same subtype. validateExpression rejects a first argument whose data type
 * has the metadata subtype and fills in the parts of the error message.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.character.CharLength;
import com.norbevia.xqe.function.character.Index;
import com.norbevia.xqe.function.character.Lower;
import com.norbevia.xqe.function.character.OctetLength;
import com.norbevia.xqe.function.character.Position;
import com.norbevia.xqe.function.character.Reverse;
import com.norbevia.xqe.function.character.Substring;
import com.norbevia.xqe.function.character.SubstringR;
import com.norbevia.xqe.function.regex.OccurrencesRegex;
import com.norbevia.xqe.function.regex.PositionRegex;
import com.norbevia.xqe.function.regex.SubstringRegex;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.decomposition.ValidateV5Expression;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5StringFunction extends AbstractV5ValueExpression {
	public static final String NODE_TYPE_NAME = "V5StringFunction";

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_STRING_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_STRING_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public IDataType getDataType() {
		IDataType[] oDataTypes = getChildDataTypes();
		// The result type is computed from the children's data types, so the children must already
		// be attached. UPPER and LOWER share the Lower helper's typing, and a subtype with no case
		// here falls through to null.
		switch (getSubType()) {
		case SUBTYPE_UPPER:
		case SUBTYPE_LOWER:
			return Lower.getOutputType(oDataTypes);
		case SUBTYPE_SUBSTRING:
			return Substring.getOutputType(oDataTypes);
		case SUBTYPE_POSITION:
			return Position.getOutputType(oDataTypes);
		case SUBTYPE_INDEX:
			return Index.getOutputType(oDataTypes);
		case SUBTYPE_CHAR_LENGTH:
			return CharLength.getOutputType(oDataTypes);
		case SUBTYPE_OCTET_LENGTH:
			return OctetLength.getOutputType(oDataTypes);
		case SUBTYPE_REVERSE:
			return Reverse.getOutputType(oDataTypes);
		case SUBTYPE_SUBSTRINGR:
			return SubstringR.getOutputType(oDataTypes);
		case SUBTYPE_SUBSTRING_REGEX:
			return SubstringRegex.getOutputType(oDataTypes);
		case SUBTYPE_POSITION_REGEX:
			return PositionRegex.getOutputType(oDataTypes);
		case SUBTYPE_OCCURRENCES_REGEX:
			return OccurrencesRegex.getOutputType(oDataTypes);
		}
		return null;
	}
	/**
	 * Name of the function 
	 */
	@Override
	public String getName() {
		// Upper-case label for each subtype. The three regex subtypes have no case here, so like
		// any unknown subtype they fall through to the empty string.
		switch (getSubType()) {
		case SUBTYPE_UPPER:
			return "UPPER";
		case SUBTYPE_LOWER:
			return "LOWER";
		case SUBTYPE_SUBSTRING:
			return "SUBSTRING";
		case SUBTYPE_POSITION:
			return "POSITION";
		case SUBTYPE_INDEX:
			return "INDEX";
		case SUBTYPE_CHAR_LENGTH:
			return "CHAR_LENGTH";
		case SUBTYPE_OCTET_LENGTH:
			return "OCTET_LENGTH";
		case SUBTYPE_REVERSE:
			return "REVERSE";
		case SUBTYPE_SUBSTRINGR:
			return "SUBSTRINGR";	
		}
		return "";
	}
		
	/**
	 * @return Data type of the parameter at index for the current subtype
	 */
	
	public IDataType getParameterType(int index) {
		// Delegates to the static getParameterType of the helper that matches the subtype, with
		// UPPER reusing Lower's. Subtypes without a case, including the regex ones, return null.
		switch (getSubType()) {
		case SUBTYPE_UPPER:
		case SUBTYPE_LOWER:
			return Lower.getParameterType(index);
		case SUBTYPE_SUBSTRING:
			return Substring.getParameterType(index);
		case SUBTYPE_POSITION:
			return Position.getParameterType(index);
		case SUBTYPE_INDEX:
			return Index.getParameterType(index);
		case SUBTYPE_CHAR_LENGTH:
			return CharLength.getParameterType(index);
		case SUBTYPE_OCTET_LENGTH:
			return OctetLength.getParameterType(index);
		case SUBTYPE_REVERSE:
			return Reverse.getParameterType(index);
		case SUBTYPE_SUBSTRINGR:
			return SubstringR.getParameterType(index);	
		}
		return null;
	}

	/**
	 * Return the Data Type for the child
	 * @param index Index of the child expression being checkaked
	 * @return Dat type  of the request child
	 */
	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		// Parameter child typing is the same per-subtype lookup as getParameterType, so the two
		// stay in step.
		return getParameterType(index);
	}

	/**
	 * Expected-type label, added as the last message part when validation fails.
	 */
	private static final String STRING = "string";

	/**
	 * Validate Expression
	 * Returns InvalidFunctionParameter if the first child is of metadata type.
	 */
	@Override
	public ValidateV5Expression.ErrorCode validateExpression(ArrayList<String> parts)
	{
		// Stays null unless the first child is a V5SimpleNode with a non-null data type, so any
		// other first child passes the check below.
		DataSubType dataSubType = null;

		IXQEQueryNode child = getChild(0);
		if (child instanceof V5SimpleNode) {
			IDataType dataType = ((V5SimpleNode) child).getDataType();
			if (dataType != null) {
				dataSubType = dataType.getSubType();
			}
		}
 		
		if (dataSubType == DataSubType.METADATATYPE) {
			// Message parts are added in a fixed order: first the 1-based position of this node
			// among its parent's children (child index 2 becomes "3"), then the native function
			// name, then the enclosing data item's name or "" when there is none, then "string".
			int nodePosition = getParent().getPositionOfChild(this) + 1;
			parts.add(String.valueOf(nodePosition));
			parts.add(getNativeName());
			V5DataItem v5DataItem = (V5DataItem)getAncestorOfType(V5NodeTypeEnum.DATAITEM);
			if (v5DataItem != null)
				parts.add(v5DataItem.getNameProperty());
			else 
				parts.add("");
			parts.add(STRING);
			return ValidateV5Expression.ErrorCode.InvalidFunctionParameter;
		}
		return ValidateV5Expression.ErrorCode.OK;
	}	
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
			V5InvalidElementException {
		// When reading the spec format, any attribute other than subtype throws. Otherwise unknown
		// attributes are ignored.
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();

		int size = inputNode.attributeCount();

		// Capture properties (attributes)
		for (int i = 0; i < size; ++i) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();

			if (attname.equals("subtype")) {
				// Integer.parseInt throws NumberFormatException if the subtype value is not
				// numeric.
				setSubType(Integer.parseInt(att.getValue()));
			} else if (readV5SpecFormat) {
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname,
						inputNode.getName());
			}
		}

		// Capture expressions (elements)
		List<Element> children = inputNode.elements();

		size = children.size();
		for (int i = 0; i < size; ++i) {
			Element child = children.get(i);
			String childname = child.getName();

			// Only caption-function and literal-value children are accepted, and any other element
			// name throws. Each child is added to this node before it captures its own content, so
			// it is already attached during its own capture. A null from the factory is skipped
			// without error.
			if (childname.equals("V5CaptionFunction") || childname.equals("V5LiteralValue")) {
				V5QueryNode node = factory.createV5ExpNode(childname);
				if (node != null) {
					addChild(node);
					node.capture(env, child);
				}
			} else {
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname,
						inputNode.getName());
			}
		}
	}

	@Override
	public String getNativeName() {
		// A native name already held by the superclass takes precedence. The lower-case table
		// below is only the fallback, and a subtype without a case yields the empty string.
		if (super.getNativeName() != null) {
			return super.getNativeName();
		}
		String name = "";
		switch (getSubType()) {
		case SUBTYPE_UPPER:
			name = "upper";
			break;
		case SUBTYPE_LOWER:
			name = "lower";
			break;
		case SUBTYPE_SUBSTRING:
			name = "substring";
			break;
		case SUBTYPE_POSITION:
			name = "position";
			break;
		case SUBTYPE_INDEX:
			name = "index";
			break;
		case SUBTYPE_CHAR_LENGTH:
			name = "char_length";
			break;
		case SUBTYPE_OCTET_LENGTH:
			name = "octet_length";
			break;
		case SUBTYPE_REVERSE:
			name = "reverse";
			break;
		case SUBTYPE_SUBSTRINGR:
			name = "";
			break;
		case SUBTYPE_SUBSTRING_REGEX:
			name = "substring_regex";
			break;
		case SUBTYPE_POSITION_REGEX:
			name = "position_regex";
			break;
		case SUBTYPE_OCCURRENCES_REGEX:
			name = "occurrences_regex";
			break;
		}
		return name;
	}

	/**
	 * Subtype codes that capture reads from the "subtype" attribute and that every switch in this
	 * class selects on. Codes 9 to 11 are the regex functions.
	 */
	public static final int SUBTYPE_UPPER = 0;
	public static final int SUBTYPE_LOWER = 1;
	public static final int SUBTYPE_SUBSTRING = 2;
	public static final int SUBTYPE_POSITION = 3;
	public static final int SUBTYPE_INDEX = 4;
	public static final int SUBTYPE_CHAR_LENGTH = 5;
	public static final int SUBTYPE_OCTET_LENGTH = 6;
	public static final int SUBTYPE_REVERSE = 7;
	public static final int SUBTYPE_SUBSTRINGR = 8;
	public static final int SUBTYPE_SUBSTRING_REGEX = 9;
	public static final int SUBTYPE_POSITION_REGEX = 10;
	public static final int SUBTYPE_OCCURRENCES_REGEX = 11;

}
