package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5SummaryFilter AST Plan Node class.
 */
public class V5SummaryFilter extends V5QueryNode {

	/**
	 * Parses a summary filter; a filter with use prohibited or with no child elements detaches
	 * itself and yields no node.
	 */
	public static final String NODE_TYPE_NAME = "V5SummaryFilter";

	public static final String V5_NODE_NAME = "summaryFilter";

	public static final String PROP_STRING_USE = "use";

	public static final String PROP_STRING_USE_VALUE_PROHIBITED = "prohibited";

	public static final String PROP_STRING_USE_VALUE_REQUIRED = "required";

	public static final String PROP_STRING_USE_VALUE_OPTIONAL = "optional";

	public static final String PROP_STRING_DEFAULT_SCOPE = "defaultScope";

	public static final String PROP_STRING_DEFAULT_SCOPE_VALUE_REPORT = "report";

	public static final String PROP_STRING_DEFAULT_SCOPE_VALUE_DETAIL = "detail";

	private static final String FILTER_EXPRESSION = "filterExpression";

	private static final String SUMMARY_FILTER_LEVELS = "summaryFilterLevels";

        public static final String PROP_BOOLEAN_DETAILFILTER_CONVERTTO_SUMMARYFILTER= "convertedFromDetail";

	// is the filter a split one i.e., is it marked as a AND node
	public static final String PROP_BOOLEAN_SPLIT_FILTER_AT_AND = "splitFilterAtAND";

	// Used to output the original expression in an error message
	public static final String PROP_STRING_ORIGINALEXPRESSION = "originalExpression";

	// Indicates that the summaryFilter has been converted to be executed against
	// a aggregate source
	private static final String PROP_BOOLEAN_POST_AUTO_AGGREGATION = "postAutoAggregation";

	@Override
	public int getType() {
		return V5NodeTypeEnum.SUMMARYFILTER;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public String getV5ElementName() {
		return V5_NODE_NAME;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException {
		XQENodeFactory factory = env.getNodeFactory();

		// set default
		this.setStringPropertyValue(PROP_STRING_DEFAULT_SCOPE, PROP_STRING_DEFAULT_SCOPE_VALUE_REPORT);

		// attributes section
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			if (attname.equals(PROP_STRING_USE) || attname.equals(PROP_STRING_DEFAULT_SCOPE))
				this.setStringPropertyValue(attname, att.getValue());

			else {
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}

		// produce no node if use prohibited:
		if (this.getUseProperty().equals(PROP_STRING_USE_VALUE_PROHIBITED)) {
			// Returns before children are read, so a prohibited filter's content is never
			// validated.
			this.detach();
			return;
		}

		// children section
		List<Element> children = inputNode.elements();

		// Produce no node if no child elements
		if (children.isEmpty()) {
			// An empty filter is dropped instead of being kept as a node with no expression.
			this.detach();
			return;
		}

		size = children.size();
		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			String childname = child.getName();

			if (childname.equals(SUMMARY_FILTER_LEVELS)) {
				List<Element> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for (int j = 0; j < gsize; j++) {
					Element grandchild = grandchildren.get(j);
					String grandchildname = grandchild.getName();

					V5QueryNode node = factory.createV5Node(grandchildname);
					if (node != null) {
						// Level nodes are flattened: each grandchild becomes a direct child of
						// this filter.
						this.addChild(node);
						node.capture(env, grandchild);

					}
				}
			} else if (childname.equals(FILTER_EXPRESSION)) {
				V5QueryNode node = factory.createV5Node(childname);
				if (node != null) {
					this.addChild(node);
					node.capture(env, child);
                     // save the original expression for use in generating an error
                     // message.
                    setStringPropertyValue( PROP_STRING_ORIGINALEXPRESSION, (String) node.getPropertyValue( "expression" ) );
				}
			} else
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
		}
	}

	/**
	 * Add the details for this node to the input buffer.
	 */
	@Override
	public void formatForMessage(StringBuilder sb) {

		// add path from root to this node
		V5Query v5Query = (V5Query) getAncestorOfType(V5NodeTypeEnum.QUERY);
		// Assumes an ancestor of type 101006 exists; with none, this call throws.
		v5Query.formatForMessage(sb);
		sb.append(':');
		sb.append(' ');

		// add v5 element name to error message
		super.formatForMessage(sb, getV5ElementName(), null);
		sb.append(':');
		sb.append(' ');

		String exp = getOriginalExpression();
		XQEMessage.appendQuotedItem(sb, exp);
	}

	/**
	 * Return node to use when gathering up message details.
	 */
	@Override
	public V5QueryNode getEffectiveNodeForMessage() {
		return this;
	}

	public String getUseProperty() {
		// A missing use attribute defaults to required, so this never returns null.
		String usePropValue = (String) this.getPropertyValue(PROP_STRING_USE);
		if (usePropValue == null)
			usePropValue = PROP_STRING_USE_VALUE_REQUIRED;

		return usePropValue;
	}

	 @Override
	  public void setOriginalExpression( String expression )
	  {
		 // Null clears the property, so the next getOriginalExpression rebuilds it from the
		 // formatted text.
		 if (expression !=null) {
			 setPropertyValue( PROP_STRING_ORIGINALEXPRESSION, expression );			 
		 }
		 else {
			 removeProperty( PROP_STRING_ORIGINALEXPRESSION );
		 }
		
	  }
	
	/*
	 * Returns the original expression; if not set, it is built from the
	 * formatted text of this node and stored.
	 */
	@Override
	public String getOriginalExpression() {
		String originalExpression = (String) this.getPropertyValue(PROP_STRING_ORIGINALEXPRESSION);

		if (originalExpression == null) {
			// Build the expression text from the formatted node text
			// unless it is already set
			StringBuilder buffer = new StringBuilder();
			// Built lazily and cached, so later changes to the node are not reflected once this
			// value is stored.
			this.writeFormattedText(buffer);
			originalExpression = buffer.toString();

			// store value:
			setOriginalExpression(originalExpression);
		}

		return originalExpression;
	}

	public boolean getPostAutoAggregation() {
		Boolean value = (Boolean) getPropertyValue(V5SummaryFilter.PROP_BOOLEAN_POST_AUTO_AGGREGATION);
		// An unset flag reads as false.
		if (null != value) {
			return value;
		}
		return false;
	}

	public void setPostAutoAggregation(boolean value) {
		setPropertyValue(V5SummaryFilter.PROP_BOOLEAN_POST_AUTO_AGGREGATION, value);
	}
}
