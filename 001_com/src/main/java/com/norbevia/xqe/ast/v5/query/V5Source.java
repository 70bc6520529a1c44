/*
 * Turns a source element into an AST node and keeps track of which named queries the source
 * depends on. capture reads the model, relational and queryRef attributes; unknown attributes are
 * rejected only when the environment reads the V5 spec format. Query-producing children, in either
 * their spec element name or their node type name, are built through the factory; model, queryRef
 * and metadataPath children become properties. Two properties hold the query references: a single
 * queryRef and a sorted candidate set. setQueryRef collapses the set to that one name, and
 * setReferencedQueries refuses to run while a queryRef is present.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5Source AST Plan Node class.
 */
public class V5Source extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5Source";

	public static final String V5_NODE_NAME = "source";

	public static final String PROP_STRING_MODEL = "model";

	public static final String PROP_STRING_MODELTYPE = "modelType";

	private static final String PROP_STRING_QUERY_REF = "queryRef";

	private static final String PROP_REFERENCED_QUERIES = "referencedQueries";

	public static final String PROP_RELATIONAL = "relational";

	private static final String REF_QUERY = "refQuery";

	private static final String SQLQUERY = "sqlQuery";

	private static final String MDXQUERY = "mdxQuery";

	private static final String XMLQUERY = "xmlQuery";

	private static final String QUERY_OPERATION = "queryOperation";

	private static final String JOIN_OPERATION = "joinOperation";

	public static final String PROP_IS_BOUND = "isBound";

	public static final String PROP_BOOL_IS_RESOLVED = "isResolved";

	@Override
	public int getType() {
		return V5NodeTypeEnum.SOURCE;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException {
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();

		// attributes section
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			if (attname.equals(PROP_STRING_MODEL)) {
				this.setStringPropertyValue(attname, att.getValue());
			}
			else if (attname.equals(PROP_RELATIONAL))
			{
				// The attribute's value is never read, so relational="false" still stores true.
				this.setPropertyValue(PROP_RELATIONAL, true);
			}
			else if (attname.equals(PROP_STRING_QUERY_REF)) {
				// strip the enclosing delimiters from the query reference
				setQueryRef(att.getValue().substring(1, att.getValue().length() - 1));
			} else if (readV5SpecFormat)
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
		}

		// children section
		List<Element> children = inputNode.elements();
		size = children.size();
		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			String childname = child.getName();
			
			// Each query kind is matched under both its spec element name and its node type name,
			// so either form of input is read the same way.
			if (   childname.equals(SQLQUERY) || childname.equals(MDXQUERY) || childname.equals(XMLQUERY) 
				|| childname.equals(QUERY_OPERATION) || childname.equals(JOIN_OPERATION) 
				|| childname.equals(V5SqlQuery.NODE_TYPE_NAME)
				|| childname.equals("V5MdxQuery")
				|| childname.equals("V5QueryOperation")
				|| childname.equals("V5JoinOperation")
				|| childname.equals("V5XmlQuery")) 
			{
				V5QueryNode node = factory.createV5Node(childname);
				if (node != null) {
					this.addChild(node);
					node.capture(env, child);
				}
			} else if (childname.equals(PROP_STRING_MODEL)) {
				this.setStringPropertyValue(childname, child.getText());
			} else if (childname.equals(PROP_STRING_QUERY_REF) || childname.equals("V5QueryRef")) {
				// The reference is read from the child's refQuery attribute rather than from its
				// text.
				setQueryRef(child.attributeValue(REF_QUERY));
			} else if (childname.equals("metadataPath")) {
				String path = child.attributeValue("path");
				// Only non-empty values are stored, so an empty path or type leaves any existing
				// property untouched; the type value feeds getModelType.
				if( path != null && ! path.isEmpty() ) {
					this.setPropertyValue(childname, path);
				}
				String type = child.attributeValue("type");
				if( type != null && ! type.isEmpty() ) {
					this.setPropertyValue(PROP_STRING_MODELTYPE, type);
				}
			} else
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
		}
	}

	public String getModel() {
		return (String) this.getPropertyValue(PROP_STRING_MODEL);
	}

	public String getModelType() {
		return (String) this.getPropertyValue(PROP_STRING_MODELTYPE);
	}
	public void setModelType(String modelType) {
		this.setPropertyValue(PROP_STRING_MODELTYPE, modelType);
	}	
	public void setModel(String model) {
		// A null or empty model removes the property, so getModel returns null instead of an empty
		// string.
		if (model == null || model.isEmpty()) {
			this.removeProperty(PROP_STRING_MODEL);
		}
		else
		{
			this.setPropertyValue(PROP_STRING_MODEL, model);
		}
	}

	/**
	 * Clearing queryRef together with the set is what lets setReferencedQueries be called again
	 * afterwards.
	 */
	public void resetReferencedQueries() {
		removeProperty(V5Source.PROP_REFERENCED_QUERIES);
		removeProperty(V5Source.PROP_STRING_QUERY_REF);
	}

	public boolean isBound() {
		// This is true only after setIsBound has stored Boolean.TRUE; nothing in this class clears
		// it.
		return this.getBooleanPropertyValue(PROP_IS_BOUND) == Boolean.TRUE;
	}

	public void setIsBound() {
		this.setPropertyValue(PROP_IS_BOUND, Boolean.TRUE);
	}
	public boolean needQueryOverTabularStream() {
		return this.getPropertyValue("needTabularStream") == Boolean.TRUE;
	}

	public void setNeedTabularStream() {
		this.setPropertyValue("needTabularStream", Boolean.TRUE);
	}

	public String getQueryRef() {
		return (String) this.getPropertyValue(PROP_STRING_QUERY_REF);
	}

	@SuppressWarnings("unchecked")
	public void setQueryRef(String value) {
		// The old set is removed before the add, so a source listing {A, B} holds just {C} after
		// setQueryRef("C").
		setStringPropertyValue(PROP_STRING_QUERY_REF, value);
		// if set to a specific refQuery, there's only one candidate -- so remove
		// the candidate list
		removeProperty(V5Source.PROP_REFERENCED_QUERIES);
		addReferencedQuery(value);
	}

	@SuppressWarnings("unchecked")
	public Set<String> getReferencedQueries() {
		return (Set<String>) this.getPropertyValue(PROP_REFERENCED_QUERIES);
	}

	@SuppressWarnings("unchecked")
	public void setReferencedQueries(Set<String> referencedQueries) {
		// A fixed queryRef means there is exactly one candidate, so replacing the set is refused.
		if (getQueryRef() != null)
			throw new UnsupportedOperationException("Cannot set referenced queries when queryRef set");

		this.setPropertyValue(PROP_REFERENCED_QUERIES, referencedQueries);
	}

	@SuppressWarnings("unchecked")
	public void addReferencedQuery(String query) {
		Set<String> queryRefs = getReferencedQueries();
		if (queryRefs == null) {
			// The set is created lazily as a TreeSet, which keeps names sorted and ignores
			// duplicates.
			queryRefs = new TreeSet<String>();
			setPropertyValue(V5Source.PROP_REFERENCED_QUERIES, queryRefs);
		}

		queryRefs.add(query);
	}

	@SuppressWarnings("unchecked")
	public boolean removeQueryReference(String query) {

		Set<String> queryRefs = getReferencedQueries();

		// This returns true only when the name was present. Removing the last name drops the
		// property, so getReferencedQueries returns null rather than an empty set; queryRef is
		// left as it was.
		if (queryRefs != null && queryRefs.contains(query)) {
			queryRefs.remove(query);

			if (queryRefs.isEmpty()) {
				removeProperty(V5Source.PROP_REFERENCED_QUERIES);
			}

			return true;
		}

		return false;
	}

	// check if a query is referenced in the query operation of this source
	public boolean isQueryReferencedInQueryOperation(V5Query query) {
		V5QueryRef queryRef = null;
		// Only the first queryOperation child is searched, comparing each of its queryRef children
		// with the query's V5 name.
		IXQEQueryNode queryOpNode = getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
		if (queryOpNode != null) {
			IXQEQueryNode[] queryRefsOfQueryOp = queryOpNode
					.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
			for (int i = 0; i < queryRefsOfQueryOp.length; i++) {
				queryRef = (V5QueryRef) queryRefsOfQueryOp[i];
				if (queryRef.getRefQuery().equals(query.getV5QueryName())) {
					return true;
				}
			}
		}
		return false;
	}
}
