/*
 * Represents a valueSet element of a V5 query as an AST node. capture reads the element's
 * attributes into the node's property map and turns its child elements into child V5 nodes built
 * by the factory. Most other methods are accessors over that property map, each under a string
 * key; the boolean and object setters remove the key on false or null, so an absent key reads as
 * the default. The remaining methods read child nodes and ancestor edge groups to work out depth,
 * hierarchy depth, the projected expression and whether it spans one hierarchy or dimension.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * AST node for a V5 valueSet element, held by an edge group.
 */
// CHECKSTYLE:OFF
public class V5ValueSet extends V5QueryNode {
	/**
	 * Type name returned by getNodeTypeName.
	 */
	public static final String NODE_TYPE_NAME = "V5ValueSet";

	/**
	 * Element name returned by getV5ElementName.
	 */
	public static final String V5_NODE_NAME = "valueSet";
	/**
	 * Attribute names that capture copies verbatim into string properties under the same key, so
	 * the setters below share storage with parsed input.
	 */
	public static final String PROP_STRING_NAME = "name";
	public static final String PROP_STRING_REF_DATAITEM = "refDataItem";
	/**
	 * Read by capture as an integer property through setIntegerPropertyValue.
	 */
	public static final String PROP_INTEGER_SOLVE_ORDER = "solveOrder";
	public static final String PROP_STRING_MD_DATAITEM_NAME = "MDDataItemName";
	/**
	 * Name of the spacer attribute; the next two constants are the only values capture acts on.
	 */
	public static final String PROP_SPACER = "spacer";
	public static final String PROP_NO_CELL_VALUE = "noCellValue";
	public static final String PROP_CELL_VALUE = "withCellValue";
	public static final String PROP_SPACER_NO_CELL_VALUE = "spacerNoCellValue";
	public static final String PROP_SPACER_CELL_VALUE = "spacerCellValue";
	/**
	 * Key of the spacer replacement flag, used as spelled.
	 */
	public static final String PROP_SPACER_REPALCEMENT = "spacerReplacement";
	/**
	 * Key of a string value, not a boolean, despite the name.
	 */
	private static final String PROP_STRING_IS_REPORT_SUMMARY = "isReportSummary";
	public static final String PROP_STRING_IS_REPORT_DETAIL = "isReportDetail";
	public static final String PROP_STRING_DETAIL_AUTOMATIC = "detailIsAutomatic";
	/**
	 * Key of the list of empty row decorations, created on first add.
	 */
	private static final String PROP_EMPTY_ROW_DECORATIONS = "emptyRowDecos";
	public static final String PROP_EMPTY_VALUESET_DECORATION = "emptyValueSetDeco"; 
	public static final String PROP_NORMALIZATION_HIERARCHY = "normalizationHierarchy";

	/**
	 * Child element names accepted by capture; propertyExpressions and groupSort are containers
	 * whose own children become nodes.
	 */
	private static final String GROUP_HEADER = "groupHeader";
	private static final String GROUP_BODY = "groupBody";
	private static final String GROUP_FOOTER = "groupFooter";
	private static final String GROUP_SORT = "groupSort";
	private static final String PROPERTY_EXPRESSION = "propertyExpressions";
	
	/**
	 * Key holding the node id of the edge group this one was cloned from.
	 */
	private static final String PROP_CLONED_EDGEGROUP = "clonedEdgeGroup";
	/**
	 * Sentinel id that isCloneOf returns when no clone id is stored.
	 */
	public static final Integer NOT_CLONED = XQEIntegerPool.getInteger(-1);;
	
	public static final String PROP_AS_REPORTSUMMARY = "treatedAsReportSummary";

	public static final String PROP_VALUESETEXPRESSION_RETRIEVED = "retrieveV5ValueSetExpressionApplied";
	public static final String HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH = "hasDiffHierOrderOnSiblingPath";

	@Override
	public int getType() {
		return V5NodeTypeEnum.VALUESET;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public final String getV5ElementName() {
		return V5_NODE_NAME;
	}

	/**
	 * Captures the attributes and child nodes of the valueSet element.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException {

		// Only when this is true do unknown attributes produce a warning; otherwise they are
		// ignored.
		boolean readV5SpecFormat = env.isReadV5SpecFormat();

		XQENodeFactory factory = env.getNodeFactory();
		String attname;

		// parse attributes
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			attname = att.getName();

			// These three attributes are stored as strings with no checking.
			if (attname.equals(V5ValueSet.PROP_STRING_NAME)
					|| attname.equals(V5ValueSet.PROP_STRING_REF_DATAITEM)
					|| attname.equals(V5ValueSet.PROP_STRING_MD_DATAITEM_NAME)) {
				// Use default handling
				setStringPropertyValue(attname, att.getValue());
			} else if (attname.equals(V5ValueSet.PROP_INTEGER_SOLVE_ORDER)) {
				setIntegerPropertyValue(attname, att.getValue());
            } else if (attname.equals(V5ValueSet.PROP_SPACER)) {
                String v = att.getValue();
                if (v.equals(V5ValueSet.PROP_NO_CELL_VALUE)) {
                    setSpacerNoCellValue(true);
                    setIsReportDetail(false);
                } else if (v.equals(V5ValueSet.PROP_CELL_VALUE)) {
                    setSpacerCellValue(true);
                    setIsReportDetail(true);
                }
			} else if(readV5SpecFormat){
				V5InvalidAttributeException e = new V5InvalidAttributeException(
						XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
				ExecutionEnvironment ee = env.getExecutionEnvironment();
				ee.addNag(e.getLocalizedMessage());
			}
		}

		// parse children
		List<Element> children = inputNode.elements();
		size = children.size();
		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			String childname = child.getName();

			// The container element itself gets no node; each grandchild becomes a direct child of
			// this valueSet, and grandchildren the factory returns null for are dropped silently.
			if (childname.equals(PROPERTY_EXPRESSION)
					|| childname.equals(GROUP_SORT)) {
				List<Element> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for (int j = 0; j < gsize; j++) {
					Element grandchild = grandchildren.get(j);
					String grandchildname = grandchild.getName();

					V5QueryNode node = factory.createV5Node(grandchildname);
					if (node != null) {
						addChild(node);
						node.capture(env, grandchild);
					}

				}
			} else if (childname.equals(GROUP_HEADER)
					|| childname.equals("V5GroupHeader")
					|| childname.equals(GROUP_BODY)
					|| childname.equals("V5GroupBody")
					|| childname.equals(GROUP_FOOTER)
					|| childname.equals("V5GroupFooter")
					|| childname.equals("V5SortItem")) {

				// Names the factory returns null for are skipped without error.
				V5QueryNode node = factory.createV5Node(childname);
				if (node != null) {
					addChild(node);
					node.capture(env, child);
				}
			}

			else {
				// Any other child element aborts capture, unlike unknown attributes, which only
				// warn.
				throw new V5InvalidElementException(
						XQEMessageKeys.V5_InvalidElement, childname,
						inputNode.getName());
			}

		}

	}

	/**
	 * set Reference Data Item Property
	 * 
	 * @param refDataItemName
	 */
	public void setRefDataItemProperty(String refDataItemName) {
		this.setPropertyValue(PROP_STRING_REF_DATAITEM, refDataItemName);
	}

	/**
	 * get Reference DataItem Property
	 */
	public String getRefDataItemProperty() {
		return (String) this.getPropertyValue(PROP_STRING_REF_DATAITEM);
	}

	/**
	 * set name Property
	 * 
	 * @param name
	 *            the name that is allocated to this valueSet and which can be
	 *            used to locate it
	 */
	public void setNameProperty(String name) {
		this.setPropertyValue(PROP_STRING_NAME, name);
	}

	/**
	 * get Name Property
	 */
	public String getNameProperty() {
		return (String) this.getPropertyValue(PROP_STRING_NAME);
	}

	/**
	 * Find depth of this valueSet within the axis source.
	 * 
	 * @return number of edge groups scanned up the tree to find root
	 */
	public int getDepth() {
		// Counts every edge group among the ancestors; a valueSet nested in three edge groups
		// gives 3.
		IXQEQueryNode[] v5EdgeGroups = getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
		if (v5EdgeGroups == null) {
			// A null ancestor array is treated as an internal error rather than depth zero.
			throwInternalError("");
		}

		return v5EdgeGroups.length;
	}

	/**
	 * Returns the hierarchy depth of the valueSet: the depth stored on the
	 * parent edge group unless calculate is set, otherwise the number of
	 * distinct hierarchies of the ancestor edge groups. Null if the parent is
	 * not an edge group.
	 * 
	 * @param calculate
	 */
	
	public Integer getHierarchyDepth(boolean calculate) {
		
		Integer hierarchyDepth = null;
		V5EdgeGroup v5EdgeGroup;
		
		IXQEQueryNode n = this.getParent();
		// Only a valueSet whose direct parent is an edge group gets a depth; otherwise null is
		// returned.
		if (n.getType() == V5NodeTypeEnum.EDGEGROUP) {
			v5EdgeGroup = (V5EdgeGroup)n;
			if (!calculate) {		    
				// The depth stored on the parent is used when calculate is false; if none is
				// stored, it falls through to computing one.
				hierarchyDepth = v5EdgeGroup.getPropertyHierarchyDepth();				
			}
			if (hierarchyDepth == null) {
				IXQEQueryNode[] v5EdgeGroups = getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
				if (v5EdgeGroups != null) {
					// The set removes duplicates: ancestors with hierarchies A, A and B give 2,
					// and edge groups with no hierarchy add nothing.
					Set<IHierarchy> hierarchySet = new HashSet<IHierarchy>();
					for (int i=0; i < v5EdgeGroups.length; i++) {
						IHierarchy edgeGroupHierarchy = ((V5EdgeGroup)v5EdgeGroups[i]).getPropertyHierarchy();
						if (edgeGroupHierarchy != null) {
							hierarchySet.add(edgeGroupHierarchy);
						}
					}
					int hierDepth= hierarchySet.size();
					// If the ancestor array is null, hierarchyDepth stays null.
					hierarchyDepth = XQEIntegerPool.getInteger(hierDepth);
				}
			}
		}
		
		return hierarchyDepth;
	}
	
	/**
	 * Returns the first child expression of one of the projected categories,
	 * after resolving relational OLAP decorations, bound data item references
	 * and item wrappers. The array is empty if no such child exists.
	 * 
	 * @return V5SimpleNode[]
	 */
	public V5SimpleNode[] getProjectedExpressions() {
		List<IXQEQueryNode> projectedExprs = new ArrayList<IXQEQueryNode>();
		
		// Node categories that count as a projected expression.
		int[] categories = {V5ExpNodeTypeEnum.V5_ABSTRACT_SET,
				            V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,
				            V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION,
				            V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
				            V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME,
				            V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN,
				            V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER };

		// The enclosing MDX query is used only to resolve decorations that refer to another
		// decoration by wrap name.
		MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		int numberChildren = this.getNumberChildren();
		for (int idx = 0; idx < numberChildren; idx++) {
			IXQEQueryNode projNode = getChild(idx);
			
			//for the olap decoration nodes
			if (projNode.getType() == LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION) {
				IXQEQueryNode expr= null;
				
				// A decoration with no expression but a non-empty wrap reference name borrows the
				// expression of the first decoration in the MDX query whose wrap name matches and
				// that has an expression; if none matches, it is an internal error.
				if(((RelationalOlapDecorationNode)projNode).getExpression() == null && ((RelationalOlapDecorationNode)projNode).getWrapRefObjectName() != null && !((RelationalOlapDecorationNode)projNode).getWrapRefObjectName().isEmpty()){
					
					
					IXQEQueryNode [] relOLAPDecos = mdxQuery.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
					
					for(IXQEQueryNode relOLAPDeco : relOLAPDecos){
						RelationalOlapDecorationNode curRrelOLAPDeco = (RelationalOlapDecorationNode) relOLAPDeco;
						
						if(((RelationalOlapDecorationNode)projNode).getWrapRefObjectName().equals(curRrelOLAPDeco.getWrapName()) && curRrelOLAPDeco.getExpression() != null){
							
							expr = curRrelOLAPDeco.getExpression(); 
							break;
						}						
					}
					
					if(expr == null){
						projNode.throwInternalError("getExpression() == null");
						
					}
				}else{
					// Otherwise the decoration's own expression is used; if that is null, the
					// decoration node itself is tested below.
					expr = ((RelationalOlapDecorationNode) projNode).getExpression();
				}
				
				if (expr != null) {
					projNode = expr;
				}
			}
			// A bound data item reference is replaced by the expression it refers to.
			if (projNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
				projNode = ((V5BoundDataItemReference) projNode).getReferencedExpression();
			}

			// Skip item wrappers
			while (projNode.getType() == V5NodeTypeEnum.DATAITEM) {
				projNode = projNode.getChild(0);
			}

			if (projNode.isOfCategories(categories)) {
				projectedExprs.add(projNode);
				// The loop stops at the first match, so the array holds at most one expression.
				break;
			}
		}

		// The list is copied into a typed array; every element added must be a V5SimpleNode.
		V5SimpleNode[] finalNodeArray = new V5SimpleNode[projectedExprs.size()];
		finalNodeArray = projectedExprs.toArray(finalNodeArray);

		return finalNodeArray;
	}
	
	
	/**
	 * Returns the hierarchy information of the projected expression, or null
	 * unless there is exactly one projected expression.
	 * 
	 * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#getHierarchyInfo()
	 *
	 * @return MDXHierInfo
	 */
	@Override
	public MDXHierInfo getHierarchyInfo() {
		V5SimpleNode[] projectedExprs = this.getProjectedExpressions();
		
		MDXHierInfo op1HierInfo = null;
		
		// Returns the hierarchy info of the single projected expression; with no projected
		// expression the result is null.
		if(projectedExprs.length == 1){
			op1HierInfo = V5SimpleNode.getHierarchyInfo(projectedExprs[0]);
			
		    for(int i = 1; i < projectedExprs.length; i++){
		    	MDXHierInfo op2HierInfo = V5SimpleNode.getHierarchyInfo(projectedExprs[i]);
		    	op1HierInfo.unionHierInfo(op2HierInfo);
		    }
		}

		return op1HierInfo;
	}

	/**
	 * Checks the first child of the atomic categories: true if it projects a
	 * single hierarchy, or, for category 201122, hierarchies of one dimension.
	 * True if there is no such child.
	 */
	public boolean checkHierarchies() {
		// True is the default when no child falls in the categories below.
		boolean result = true;
		// Unlike getProjectedExpressions, this excludes bound parameters and tests direct children
		// without unwrapping decorations, references or wrappers.
		int[]categories = {V5ExpNodeTypeEnum.V5_ABSTRACT_SET,
                V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,
                V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME,
                V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN };

		int numberChildren = this.getNumberChildren();
		for (int idx = 0; idx < numberChildren; idx++) {
			IXQEQueryNode child = getChild(idx);
			if(child.isOfCategories(categories)){
				MDXHierInfo thisHierInfo = ((V5SimpleNode)child).getHierarchyInfo();
				boolean singleDimension = (thisHierInfo.getNumProjectedHierarchies() == 1);
				// An abstract set projecting several hierarchies still passes if all of them share
				// the dimension of the first: two hierarchies of one dimension give true, two of
				// different dimensions give false.
				if (!singleDimension && (child.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))) {
					singleDimension = true;
					IDimension dim = thisHierInfo.getProjectedHierarchy(0)
							.getDimension();
					for (int i = 1; i < thisHierInfo
							.getNumProjectedHierarchies(); i++) {
						if (!dim.equals(thisHierInfo.getProjectedHierarchy(i)
								.getDimension())) {
							singleDimension = false;
							break;
						}
					}
				}
				// The first matching child alone decides the result.
				result = singleDimension;
				break;
			}
		}

		return result;

	}

	/**
	 * Stores the given string under the summary key; isReportSummary returns it, or null once
	 * cleared.
	 */
	public void setIsReportSummary(String refDataItemName) {
		this.setPropertyValue(PROP_STRING_IS_REPORT_SUMMARY, refDataItemName);
	}

	public String isReportSummary() {
		return (String) this.getPropertyValue(PROP_STRING_IS_REPORT_SUMMARY);
	}

	public void clearIsReportSummary() {
		this.removeProperty(PROP_STRING_IS_REPORT_SUMMARY);
	}

	public void setIsReportDetail(Boolean isDetail) {
		this.setPropertyValue(PROP_STRING_IS_REPORT_DETAIL, isDetail);
	}

	public void setDetailAutomatic(Boolean isDetailAutomatic) {
		this.setPropertyValue(PROP_STRING_DETAIL_AUTOMATIC, isDetailAutomatic);
	}

	public boolean getIsDetailAutomatic() {
		// If no value is set, detail is treated as automatic.
		boolean isAutomatic = true;
		if (this.getPropertyValue(PROP_STRING_DETAIL_AUTOMATIC) != null) {
			isAutomatic = ((Boolean) (this
					.getPropertyValue(PROP_STRING_DETAIL_AUTOMATIC)))
					.booleanValue();
		}
		return isAutomatic;
	}

	public boolean isReportDetail() {
		// If no value is set, the set counts as detail; capture sets false for a noCellValue
		// spacer.
		boolean isDetail = true;
		if (this.getPropertyValue(PROP_STRING_IS_REPORT_DETAIL) != null) {
			isDetail = ((Boolean) (this
					.getPropertyValue(PROP_STRING_IS_REPORT_DETAIL)))
					.booleanValue();
		}
		return isDetail;
	}
	
	/**
	 * @param orgNodeId Node Id from which the Edge Group is cloned
	 */
	public void setClonedEdgeGroup(Integer orgNodeId) {
		setPropertyValue(PROP_CLONED_EDGEGROUP, orgNodeId);
	}
	
	/**
	 * @return true if this Edge Group is cloned 
	 */
	public boolean isClonedEdgeGroup() {
		boolean isCloned = false;
		// Compared by equals, so an id equal to -1 also reads as not cloned.
		if (!isCloneOf().equals(NOT_CLONED)) {
			isCloned = true;
		}
		return isCloned;
	}
	
	/**
	 * @return node id of the original Edge Group, which this group is cloned from
	 */
	public Integer isCloneOf() {
		// If no clone id has been stored, the sentinel is returned.
		Integer orgNodeId = NOT_CLONED; // Id for non-cloned Edge Group
		if (getPropertyValue(PROP_CLONED_EDGEGROUP) != null) {
			orgNodeId = (Integer) (getPropertyValue(PROP_CLONED_EDGEGROUP));
		}
		return orgNodeId;
	}

	/**
	 * A valueSet without a referenced data item is empty if none of its
	 * groupHeader, groupBody or groupFooter children (only groupBody when
	 * bodyOnly is set) holds a calculation.
	 */
	public boolean isEmpty(boolean bodyOnly) {

		boolean empty = false;

		// A valueSet that references a data item is never empty.
		if (getRefDataItemProperty() == null) {

			IXQEQueryNode[] children;
			if (bodyOnly) {
				// With bodyOnly, only groupBody children are checked; otherwise header, footer and
				// body children are.
				children = getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
			} else {
				int[] types = { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER,
						V5NodeTypeEnum.GROUPBODY };
				children = getChildrenOfTypes(types);
			}

			int i;
			// The loop stops at the first group holding a data item reference, so i reaches the
			// length only if none does; with no such groups at all, the set is empty.
			for (i = 0; i < children.length; i++) {
				if (children[i].getChildrenOfType(V5NodeTypeEnum.DATAITEMREF).length > 0) {
					// calculation found
					break;
				}

			}
			empty = (i == children.length);
		}

		return empty;
	}
	
	public OLAPHierarchyDecoration getOLAPHierarchyDecorationProperty(){		
	
		// Stored under a literal key with no constant.
		return (OLAPHierarchyDecoration)this.getPropertyValue("olapDecorationRef");
		
	}
	
	public void setOLAPHierarchyDecorationProperty(OLAPHierarchyDecoration deco){
		
		this.setPropertyValue("olapDecorationRef", deco);
	}
	

	//the empty row decorations held by this valueSet 
	private List<OLAPEmptyRowDecoration> getEmptyRowDecorationsProperty(){
		
		// Unchecked cast; the key only ever holds the list created by
		// addEmptyRowDecorationProperty.
		return (List<OLAPEmptyRowDecoration>)this.getPropertyValue(PROP_EMPTY_ROW_DECORATIONS);
	}
	
	public void addEmptyRowDecorationProperty(OLAPEmptyRowDecoration emptyRowDecoration){
		
		List<OLAPEmptyRowDecoration> emptyRowDecos = this.getEmptyRowDecorationsProperty();
		
		if(emptyRowDecos == null ){
			
			// The list is created and stored on first use, so later adds append to the same stored
			// list.
			emptyRowDecos = new ArrayList<OLAPEmptyRowDecoration>();
			this.setPropertyValue(PROP_EMPTY_ROW_DECORATIONS, emptyRowDecos);
		}		
		
		emptyRowDecos.add(emptyRowDecoration);		
	}
	
	
	public List<OLAPEmptyRowDecoration> transferEmptyRowDecorationsProperty(){
		
		// Hands the list to the caller and removes the key, so the next add starts a new list;
		// returns null if none was added.
		List<OLAPEmptyRowDecoration> emptyRowDecos = this.getEmptyRowDecorationsProperty();
		
		this.removeProperty(PROP_EMPTY_ROW_DECORATIONS);
		
		return emptyRowDecos;		
	}	
	
	
    @Override
	public V5QueryNode getEffectiveNodeForMessage() {
		// For messages, the data item named by refDataItem stands for this node; without one the
		// result is null.
		String refDataItemName = getRefDataItemProperty();
		if (refDataItemName != null) {
			return getDataItemByName(refDataItemName);
		}

		return null;
	}

    /**
     * Gives the list of dataitem indexes projecting the same set </br>
     * returns null if none.</br>
     * The dataitem indexes are separately listed per rowset-id
     */
    public SortedMap<Integer, List<Integer>> getDataItemIndexesProjectingSameSet() {
        return (SortedMap<Integer, List<Integer>>) this.getPropertyValue("dataItemIndexesProjectingSameSet");
    }
    
    /**
     * add the list of dataitemsIndexes projecting the same set as a property in valueSet</br>
     * A null or empty map removes the property.
     * 
     * @param value rowsetid key/list of indexes 
     */
    public void setDataItemIndexesProjectingSameSet(SortedMap<Integer, List<Integer>> value) {
        // A null or empty map removes the property, so the getter never returns an empty map.
        if (value == null || value.isEmpty()) {
            this.removeProperty("dataItemIndexesProjectingSameSet");
        } else {
            this.setPropertyValue("dataItemIndexesProjectingSameSet", value);
        }
    }

    /**
     * Adds a DataItemIndexProjectingSameSet property in valueSet. If the property
     * exist then append
     * 
     * @param aDataItemIndex
     */
    public void appendDataItemIndexProjectingSameSet(int rowsetId, int aDataItemIndex) {
        // Builds or extends a map from rowset id to data item indexes: on an empty property, (2,
        // 5) gives {2=[5]}, repeating (2, 5) changes nothing, and (2, 7) then gives {2=[5, 7]}.
        SortedMap<Integer, List<Integer>> dataitemIndixesProjectingSameSet = getDataItemIndexesProjectingSameSet();
        if (dataitemIndixesProjectingSameSet == null) {
            dataitemIndixesProjectingSameSet = new TreeMap<Integer, List<Integer>>();
        }
        List<Integer> values = dataitemIndixesProjectingSameSet.get(rowsetId);
        if (values == null) {
            values = new ArrayList<Integer>();
            dataitemIndixesProjectingSameSet.put(rowsetId, values);
        }
        // A duplicate index returns early, before the map is stored.
        if ( values.contains(aDataItemIndex)) {
        	return;
        }
        values.add(aDataItemIndex);
        // Storing is needed when the map was just created; for an existing map it stores the same
        // object again.
        setDataItemIndexesProjectingSameSet(dataitemIndixesProjectingSameSet);
    }

    
    /**
     * The property to indicate this valueSet is a spacer ( v5 property spacer - noCellValue)
     */
    public boolean isSpacerNoCellValue(){
    	// The setter stores only Boolean.TRUE or removes the key, so an absent key reads as false.
    	if ( getBooleanPropertyValue(PROP_SPACER_NO_CELL_VALUE) == Boolean.TRUE ){
    		return true;
    	}
    	return false;
    }
    
    /**
     * set/clear - add remove the Property
     */
    public void setSpacerNoCellValue(boolean value){
    	// False removes the key instead of storing FALSE.
    	if ( value == true ){
    		this.setPropertyValue(PROP_SPACER_NO_CELL_VALUE, Boolean.TRUE);
    	}else{
    		this.removeProperty(PROP_SPACER_NO_CELL_VALUE);
    	}
    }
    

    /**
     * The property to indicate spacer ( cell values are returned in the result set)
     */
    public boolean isSpacerCellValue(){
    	if ( getBooleanPropertyValue(PROP_SPACER_CELL_VALUE) == Boolean.TRUE ){
    		return true;
    	}
    	return false;
    }
    
    public void setSpacerCellValue(boolean value){
    	// Same pattern as setSpacerNoCellValue: true stores Boolean.TRUE, false removes the key.
    	if ( value == true ){
    		this.setPropertyValue(PROP_SPACER_CELL_VALUE, Boolean.TRUE);
    	}else{
    		this.removeProperty(PROP_SPACER_CELL_VALUE);
    	}
    }
    

    public boolean isSpacerReplacement(){
    	if ( getBooleanPropertyValue(PROP_SPACER_REPALCEMENT) == Boolean.TRUE ){
    		return true;
    	}
    	return false;
    }

    public void setSpacerReplacement(boolean value){
    	// True stores Boolean.TRUE; false removes the key.
    	if ( value == true ){
    		this.setPropertyValue(PROP_SPACER_REPALCEMENT, Boolean.TRUE);
    	}else{
    		this.removeProperty(PROP_SPACER_REPALCEMENT);
    	}
    }

    public RSAPIEdgeRowset getRSAPIEdgeRowset() {
        return (RSAPIEdgeRowset)getPropertyValue("RSAPIEdgeRowset");
    }    
    
    public void setRSAPIEdgeRowset(RSAPIEdgeRowset rsapiRowset) {
        // Null removes the rowset, so the getter returns null and dumpProperties skips the rowset
        // id.
        if (rsapiRowset != null) {
            setPropertyValue("RSAPIEdgeRowset", rsapiRowset);
        }
        else {
            removeProperty("RSAPIEdgeRowset");
        }
    }

    public RSAPIDataItem getRSAPIDataItem() {
        return (RSAPIDataItem)getPropertyValue("RSAPIRefDataItem");
    }    
    
    public void setRSAPIDataItem(RSAPIDataItem rsapiRefDataItem) {
        // Null removes the property rather than storing null.
        if (rsapiRefDataItem != null) {
            setPropertyValue("RSAPIRefDataItem", rsapiRefDataItem);
        }
        else {
            removeProperty("RSAPIRefDataItem");
        }
    }
    
    public boolean isNonDetailGroupBodyValue() {
        // Compared by identity with Boolean.TRUE, which is the only value the setter stores.
        return getPropertyValue("nonDetailGroupBodyValue") == Boolean.TRUE;
    }
    
    public void setNonDetailGroupBodyValue(boolean value) {
        if (value) {
            setPropertyValue("nonDetailGroupBodyValue", Boolean.TRUE);
        } else {
            removeProperty("nonDetailGroupBodyValue");
        }
    }
    
    
    @Override
    public void dumpProperties(XQETrace trace) {
        // The rowset id is traced after the inherited properties, and only when a rowset is set.
        super.dumpProperties(trace);
        RSAPIEdgeRowset rowset = getRSAPIEdgeRowset();
        if (rowset != null) {
            trace.attribute("rowsetId", rowset.getRowsetId());
        }
    }
    
    
	public boolean hasDiffHierOrderOnSiblingPath() {
		boolean boolValue;
		// True only when the setter stored Boolean.TRUE; a missing key reads as false.
		if (getPropertyValue(HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH) == Boolean.TRUE) {
			boolValue = true;
		} else {
			boolValue = false;
		}
		return boolValue;
	}
	
	public void setHasDiffHierOrderOnSiblingPath(boolean value) {
		if (!value){
			removeProperty(HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH);
		}else{
			setPropertyValue(HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH, Boolean.TRUE);
		}
	}
    
    public void setContextProperty(String[] context){
    	// Only a non-empty array is stored; null or an empty array removes the property, so the
    	// getter returns null for both.
    	if (context == null){
    		removeProperty("context");
    	}else if (context.length > 0 ){
    		setPropertyValue("context", context);
    	}else{
    		removeProperty("context");
    	}
    }
    
    public String[] getContextProperty(){
    	return  (String[])getPropertyValue("context");
    }
    
    public String getMixedDMRRelational(){
    	return (String) getPropertyValue("mixedDMRRelational");
    }
    
    public void setMixedDMRRelational(String mixedDMRRelational){
    	// Null removes the property; any other string, including an empty one, is stored.
    	if(mixedDMRRelational == null){
    		removeProperty("mixedDMRRelational");
    	}else{
    		setPropertyValue("mixedDMRRelational", mixedDMRRelational);
    	}
    }
}
// CHECKSTYLE:ON
