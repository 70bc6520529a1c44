package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IDbDimension;
import com.norbevia.xqe.metadata.IDbMeasureDimension;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemOfDimension;
import com.norbevia.xqe.metadata.IQueryItemOfHierarchy;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Element;

/**
 * Base of all V5 nodes; every subclass also belongs to category 101064 through isOfCategory.
 */
public abstract class V5QueryNode extends XQEQueryNode {

	public static final String PROP_STRING_NAME = "name"; //$NON-NLS-1$

	protected static final char COLON = ':';
	protected static final char SPACE = ' ';

	public static final String PROP_STRING_ORIGINALEXPRESSION = "originalExpression"; //$NON-NLS-1$

	abstract public String getNodeTypeName();

	public boolean isOfCategory(int type) {
		// Adds the V5 category to whatever the superclass reports, so category lookups for 101064
		// match every V5 node.
		if (type == V5NodeTypeEnum.V5_ABSTRACT_NODE) {
			return true;
		} else
			return super.isOfCategory(type);
	}

	public int getType() {
		return V5NodeTypeEnum.V5_ABSTRACT_NODE;
	}

	@Override
	public int isValidPlannedQuery() {
		// Returns the node id as the status value.
		int status = this.getId();
		return status;
	}

	/**
	 * Method capture
	 * 
	 * Capture the corresponding information from the input Element into the
	 * query tree
	 * 
	 * @param env
	 *            PlanningEnvironment associated with query
	 * @param inputNode
	 *            Element containing the v5 query instance
	 */
	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException,
			V5SyntaxException {
		// do nothing by default
	}

	/**
	 * Set a property that has an associated string value. If the value is
	 * null and the property is not optional an exception is thrown
	 * 
	 * @param propertyName
	 *            the name of the associated property to be modified
	 * @param propertyValue
	 *            the String value of the associated property
	 */
	public void setStringPropertyValue(String propertyName, String propertyValue)
			throws V5InvalidPropertyValueException {
		// A null value is ignored for optional properties and rejected otherwise; an empty string
		// is stored as is.
		if (propertyValue == null) {
			if (isValueOptionalForProperty(propertyName)) {
				// do nothing for now
			} else {
				// add exception
				throw new V5InvalidPropertyValueException(
						XQEMessageKeys.V5_InvalidPropertyValue, propertyName);
			}
		} else {
			setPropertyValue(propertyName, propertyValue);
		}
	}

	/**
	 * Set a property that has an associated boolean value. If the value is
	 * null or empty and the property is not optional an exception is thrown
	 * 
	 * @param propertyName
	 *            the name of the associated property to be modified
	 * @param propertyValue
	 *            the boolean value of the associated property as a string
	 */
	public void setBooleanPropertyValue(String propertyName,
			String propertyValue) throws V5InvalidPropertyValueException {
		// Unlike the string setter, empty counts as missing here. Any non-empty text other than
		// "true" in any case becomes false.
		if (propertyValue == null || propertyValue.length() == 0) {
			if (isValueOptionalForProperty(propertyName)) {
				// do nothing for now
			} else {
				// throw an exception
				throw new V5InvalidPropertyValueException(
						XQEMessageKeys.V5_InvalidPropertyValue, propertyName);
			}
		} else {
			setPropertyValue(propertyName, Boolean.valueOf(propertyValue));
		}
	}

	/**
	 * Set a property that has an associated integer value. If the value is
	 * null or empty and the property is not optional an exception is thrown
	 * 
	 * @param propertyName
	 *            the name of the associated property to be modified
	 * @param propertyValue
	 *            the integer value of the associated property as a string
	 * @throws V5InvalidPropertyValueException
	 */
	public void setIntegerPropertyValue(String propertyName,
			String propertyValue) throws V5InvalidPropertyValueException {
		// Empty counts as missing. Non-numeric text fails with NumberFormatException, not with the
		// property exception.
		if (propertyValue == null || propertyValue.length() == 0) {
			if (isValueOptionalForProperty(propertyName)) {
				// do nothing for now
			} else {
				// send exception
				throw new V5InvalidPropertyValueException(
						XQEMessageKeys.V5_InvalidPropertyValue, propertyName);
			}
		} else {
			setPropertyValue(propertyName, new Integer(propertyValue));
		}
	}

	/**
	 * Method setIntegerPropertyValueWithRules
	 * 
	 * Like setIntegerPropertyValue, but a positive integer that does not fit
	 * into an int is stored as Integer.MAX_VALUE and a negative one as 0
	 * 
	 * @param propertyName
	 * @param propertyValue
	 * @throws V5InvalidPropertyValueException
	 */
	public void setIntegerPropertyValueWithRules(String propertyName,
			String propertyValue) throws V5InvalidPropertyValueException {

		// Non-empty text is parsed; an overflow is clamped instead of rejected, e.g. "99999999999"
		// stores Integer.MAX_VALUE and "-99999999999" stores 0.
		if (!(propertyValue == null || propertyValue.length() == 0)) {
			Integer iValue;
			try {
				iValue = new Integer(propertyValue.trim());
			} catch (NumberFormatException ex) {
				// The first parse also trimmed the value, so padded digits that fit into an int
				// never reach the overflow patterns below.
				String v = propertyValue.trim();
				// Checked first, so an unsigned or plus-signed digit string is treated as a
				// positive overflow; only a minus sign reaches the next pattern.
				if (v.matches("(\\+)?([0-9]+)")) {
					iValue = Integer.MAX_VALUE;
				} else if (v.matches("(-)?([0-9]+)")) {
					iValue = 0;
				} else {
					// Text that is not a plain signed integer is rejected with the property
					// exception.
					throw new V5InvalidPropertyValueException(
							XQEMessageKeys.V5_InvalidPropertyValue,
							propertyName);
				}
			}
			setPropertyValue(propertyName, iValue);
		} else {
			if (isValueOptionalForProperty(propertyName)) {
				// do nothing for now
			} else {
				// send exception
				throw new V5InvalidPropertyValueException(
						XQEMessageKeys.V5_InvalidPropertyValue, propertyName);
			}
		}

	}

	/**
	 * Used for formatting
	 * 
	 * @return the resolved format, or null if there is none
	 */
	public String getFormat() {
		V5NodeFormatResolver formatResolver = V5NodeFormatResolver
				.getV5NodeFormatResolver();
		int nodeType = getType();
		int subType = 0;
		String formatString = formatResolver.resolveFormat(nodeType, subType);
		// A format of the form "@n" delegates to the n-th child, 1-based, e.g. "@2" uses child
		// index 1; a non-numeric suffix throws NumberFormatException.
		if (formatString != null && formatString.startsWith("@")) //$NON-NLS-1$
		{
			int argu = Integer.valueOf(formatString.substring(1)).intValue() - 1;
			// A missing or non-V5 child yields no format rather than an error.
			if (getNumberChildren() <= argu) {
				return null;
			}
			IXQEQueryNode child = getChild(argu);
			if (!(child instanceof V5QueryNode)) {
				return null;
			}
			V5QueryNode childNode = (V5QueryNode) child;
			formatString = childNode.getFormat();
		}

		return formatString;
	}

	public boolean isOLAPConstruct() {
		// With no V5 children, only a V5SimpleNode's metadata can make this node OLAP; otherwise
		// any V5 child that is OLAP, checked recursively, is enough.
		IXQEQueryNode identifiers[] = getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
		if (identifiers.length == 0) {
			if (this instanceof V5SimpleNode) {
				V5SimpleNode v5SimpleNodeChild = ((V5SimpleNode) this);
				IMetadata metadata = v5SimpleNodeChild.getMetadata();

				if (metadata == null) {
					return false;
				}
				// Identifier that describes a dimension in DMR context is
				// always an OLAP construct
				if (MetadataType.isOLAP(metadata) && isDMRInQueryContext(metadata)
						|| queryItemIsOLAP(metadata)) {
					return true;
				} else {
					return false;
				}
			} else
				return false;
		} else {
			for (int nKid = 0; nKid < identifiers.length; nKid++) {
				V5QueryNode aV5QueryNode = (V5QueryNode) identifiers[nKid];
				if (aV5QueryNode.isOLAPConstruct() == true) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Check if this Query item is OLAP
	 * @param metadata
	 */
	static public boolean queryItemIsOLAP(IMetadata metadata) {
		if (metadata instanceof IQueryItem){
			IMetadata querySubject = ((IQueryItem) metadata).getQuerySubject();
			// An item whose query subject is a database dimension or measure dimension is not
			// treated as OLAP, even if it is an item of a level, dimension or hierarchy.
			if((querySubject instanceof IDbDimension) || (querySubject instanceof IDbMeasureDimension)){
				return false;
			}
		}
		return metadata instanceof IQueryItemOfLevel
				|| metadata instanceof IQueryItemOfDimension
				|| metadata instanceof IQueryItemOfHierarchy;
	}

	/**
	 * Check if DMR metadata is in the DMR version of the Query
	 * 
	 * @param metadata
	 */
	public boolean isDMRInQueryContext(IMetadata metadata) {
		IXQEQueryNode v5Query = null;
		// Uses this node when it is itself of type 101006, otherwise its nearest ancestor of that
		// type.
		if (this.getType() == V5NodeTypeEnum.QUERY)
			v5Query = this;
		else
			v5Query = this.getAncestorOfType(V5NodeTypeEnum.QUERY); 
		
		if((metadata instanceof IMeasure) )   {
			IQuerySubject querySubject = ((IMeasure) metadata).getQuerySubject();
			if(querySubject != null &&
			   (querySubject instanceof IDbMeasureDimension) && ((V5Query) v5Query).getV5Source().getPropertyValue("relational") != null){
				return false;
			}
		}
		return true;
	}

	/**
	 * get MDXLeveInfo
	 * 
	 * Default empty base class implementation for all Nodes
	 * 
	 * @param forHierarchy
	 * @param fncs
	 * 
	 */
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy,
			List<V5SimpleNode> fncs) {
		// Base version always returns an empty info; subclasses override.
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		return levelInfo;
	}

	/**
	 * Get MDXLevelInfo from the child at the given index
	 * 
	 * @param forHierarchy
	 * @param fncs
	 * 
	 */
	public MDXLevelInfo getChildByIndexHierarchyLevelInfo(int idx,
			MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		MDXLevelInfo levelInfo = null;
		// An out-of-range index or non-V5 child gives an empty info, never null.
		if (this.getNumberChildren() > idx) {
			IXQEQueryNode childNode = this.getChild(idx);
			if (childNode.isOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE) == true) {
				levelInfo = ((V5QueryNode) childNode).getHierarchyLevelInfo(
						forHierarchy, fncs);
			}
		}

		if (levelInfo == null) {
			levelInfo = new MDXLevelInfo();
		}
		return levelInfo;
	}

	/**
	 * get Query DataItem based on name
	 * 
	 * @param name
	 */

	public V5DataItem getDataItemByName(String name) {

		V5Query v5Query = null;
		if (this.getType() == V5NodeTypeEnum.QUERY)
			v5Query = (V5Query) this;
		else {
			// Outside a query node, the query is found by the reference held on the enclosing
			// result definition within the enclosing query set; both ancestors must exist.
			V5QuerySet v5QuerySet = (V5QuerySet) getAncestorOfType(V5NodeTypeEnum.QUERYSET);

			V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
			v5Query = v5QuerySet.getV5Query(v5QRD.getRefQueryProperty());
		}
		V5Selection v5Selection = v5Query.getV5Selection();
		V5DataItem v5DataItem = v5Selection.getDataItemByRefName(name);
		return v5DataItem;

	}

	public MDXHierInfo getHierarchyInfo() {
		return null;
	}

	public boolean isOLAPFunctionNotRelational() {
		return false;
	}

	public boolean isValueOptionalForProperty(String propertyName) {
		return false;
	}

	/**
	 * Appends a reasonable user-friendly representation of the receiver to the
	 * given StringBuilder, for use in messages.. This method should only be
	 * called on expression nodes.
	 * 
	 * @param sb
	 *            the StringBuilder to append to
	 */
	public void formatForMessage(StringBuilder sb) {
		// Subclasses used as expression nodes must override this; the base version always throws.
		throw new RuntimeException(
				"XQE Internal Error: formatForMessage not implemented for class \"" + getClass().getName() + "\"");  //$NON-NLS-1$  //$NON-NLS-2$
	}

	/**
	 * Appends a reasonable user-friendly representation of a generic V5
	 * expression node to the given StringBuilder, for use in messages..
	 * 
	 * @param sb
	 *            the StringBuilder to append to
	 * @param v5ElementName
	 *            the element name to use
	 * @param name
	 *            the name
	 */
	protected void formatForMessage(StringBuilder sb, String v5ElementName,
			String name) {
		sb.append(v5ElementName);
		// A null name writes only the element name, without the colon or quoted name.
		if (name != null) {
			sb.append(COLON);
			XQEMessage.appendQuotedItem(sb, name);
		}
	}

	/**
	 * Returns the node that should be used when interpreting the receiver for
	 * message generation. This method will return null if the receiver should
	 * not be interpetted by message generation logic.
	 * 
	 * @return the node that should be used when interpreting the receiver for
	 *         message generation
	 */
	public V5QueryNode getEffectiveNodeForMessage() {
		return null;
	}

	public String getOriginalExpression() {
		// Computed lazily from the formatted text and cached as a property on first call.
		String originalExpression = (String) getPropertyValue(PROP_STRING_ORIGINALEXPRESSION);
		if (originalExpression == null) {
			StringBuilder buffer = new StringBuilder();
			writeFormattedText(buffer);
			originalExpression = buffer.toString();
			setOriginalExpression(originalExpression);
		}
		return originalExpression;
	}

	public void setOriginalExpression(String expression) {
		// Passing null removes the property, so the next getOriginalExpression recomputes it.
		if (expression != null) {
			setPropertyValue(PROP_STRING_ORIGINALEXPRESSION, expression);
		} else {
			removeProperty(PROP_STRING_ORIGINALEXPRESSION);
		}
	}
}
