package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ILevel;

import java.util.List;

/**
 * The V5MemberFunction class represents the member(...) expressions
 * and functions in XQ.  It is a subclass of AbstractV5Member.
 */

public class V5MemberFunction extends AbstractV5Member {
    /**
     * Property name for associating planner v5 member function over measure hierarchy.
     */
    private static final String IS_PLANNER_V5_MEMBER_FN = "isPlannerV5MemberFn";
    
    /**
     * The string representing the NodeTypeName associated with the class
     */
    public static final String NODE_TYPE_NAME = "V5MemberFunction";

	public static final int HIERARCHY_CHILD = 4;
	
	public static final String PROP_CUSTOM_SOLVE_ORDER     = "solveOrder";
	public static final String BOOL_ABSOLUTE_SOLVE_ORDER   = "isAbsoluteSolveOrder";

    
    /**
     * The property name for the rollup aggregate of this calculation.
     */
    public static final String PROP_ROLLUP_AGGREGATE = "rollupAggregate";
    public static final String PROPERTY_ISQUERYCALC = "isQueryCalculation";
    
    /**
     * Used to associate an ID from the original parsed expression with the node id.
     */
    private static final String PROPERTY_V5PARSEDNODEID = "v5ParsedNodeId";
    
    /**
     * The string identifying the "LEVEL" property.
     */
    public static final String PROP_LEVEL = "level";
    /**
     * The string identifying the "FORMAT" property.
     */
    public static final String PROP_FORMAT = "format";
    
	@Override
	public boolean isOfCategory(int category) {
		if (category==EXP_V5_MEMBER_FUNCTION) {
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * Method used in the visitor pattern implementation to identify type of
	 * query node.
	 * 
	 * @return type of this object (IXQEQueryNode.EXP_V5_MEMBER_FUNCTION)
	 */
	@Override
	public int getType() {
		return EXP_V5_MEMBER_FUNCTION;
	}

	/**
	 * Get the name of this node (e.g. 'V5MemberFunction')
	 * 
	 * @return The node type name.
	 */
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	/**
	 * <p>Specifies the solve order of this calculation</p>
	 * 
	 * @param so the solve order
	 * @see V5MemberFunction#getSolveOrder()
	 */
	public void setSolveOrder(Integer so) {
		setPropertyValue(PROP_CUSTOM_SOLVE_ORDER, so);
	}
	
	/**
	 * <p>Returns the solve order associated with this calculation</p>
	 * 
	 * @return the solve order
	 * @see V5MemberFunction#setSolveOrder(Integer)
	 */
	public Integer getSolveOrder() {
		return (Integer)getPropertyValue(PROP_CUSTOM_SOLVE_ORDER);
	}
	
	/**
	 * <p>Specifies that this is an absolute solve order</p>
	 * 
	 * @param abs true if absolute, otherwise false
	 * @see V5MemberFunction#isAbsoluteSolveOrder()
	 */
	public void setAbsoluteSolveOrder(Boolean abs) {
		setPropertyValue(BOOL_ABSOLUTE_SOLVE_ORDER, abs);
	}
	
	/**
	 * <p>Returns true if this is an absolute solve order</p>
	 * 
	 * @return true if this is absolute, otherwise false
	 * @see V5MemberFunction#setAbsoluteSolveOrder(Boolean)
	 */
	public Boolean isAbsoluteSolveOrder() {
		if (Boolean.TRUE.equals(getBooleanPropertyValue(BOOL_ABSOLUTE_SOLVE_ORDER)))
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo() {
		MDXHierInfo hierInfo = null;
		// With exactly four children the fourth child carries the hierarchy; any other count uses
		// the shell hierarchy of this node.
		if (getNumberChildren() == HIERARCHY_CHILD) {
			// A fourth child that is neither a simple node nor an OLAP node leaves the result
			// null.
			if (getChild(3).isOfCategory(EXP_V5_SIMPLE_NODE))
				hierInfo = ((V5SimpleNode) getChild(3)).getHierarchyInfo();
			else if (getChild(3).isOfCategory(AST_OLAP_NODE))
				hierInfo = ((AbstractMDXNode) getChild(3)).getHierarchyInfo();
		} else {
			hierInfo = AbstractV5ValueExpression.getShellHierarchyInfo(V5MemberFunction.this);
		}
		return hierInfo;
	}
	
	/**
	 * Returns the IDataType of the calculation's definition say int32, string193, double etc.
	 * 
	 * @return the data type of the definition
	 */
	public IDataType getDefinitionDataType() {
		// Descends through first children, skipping nested member functions, until a simple node
		// that is not a member function is found; it assumes such a node exists, otherwise
		// getChild fails.
		IXQEQueryNode child = getChild(0);
		while (true) {
			if (child.isOfCategory(EXP_V5_SIMPLE_NODE) && child.getType()!=EXP_V5_MEMBER_FUNCTION) {
				break;
			}
			child = child.getChild(0);
		}
		return ((V5SimpleNode)child).getDataType();
	}

	@Override
	public IDataType getDataType() {
		// A calculated measure takes its type from its definition rather than from the member type
		// of the superclass.
		if (isCalculatedMeasure()) {
			return getDefinitionDataType();
		}
		return super.getDataType();
	}

	public void setIsQueryCalculation() {
		setPropertyValue(PROPERTY_ISQUERYCALC, Boolean.TRUE);
	}

	public boolean isQueryCalculation() {
		Boolean propValue = (Boolean) getPropertyValue(PROPERTY_ISQUERYCALC);
		// An unset flag reads as false.
		return propValue != null ? propValue.booleanValue() : false;
	}
	
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		MDXHierInfo hier = getHierarchyInfo();
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		
		// Only a single projected hierarchy equal to the first hierarchy of the request yields an
		// entry, and it has no levels; otherwise the result is empty.
		if (hier.getNumProjectedHierarchies() == 1 &&
			hier.getProjectedHierarchy(0).equals(
				forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
			levelInfo.addProjectedHierarchyNoLevels(
					forHierarchy.getHierarchyInfo().getProjectedHierarchy(0));
		}
		
		return levelInfo;
	}
	
	@Override
	public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node) {
		super.copyContentTo(nodeFactory, node);
        V5MemberFunction target = (V5MemberFunction)node;
        // Carries the parsed node id across copies so the copy still maps to the id of the first
        // parsed node, not its own new id.
        target.setPropertyValue(PROPERTY_V5PARSEDNODEID, getV5ParsedNodeId());
	}
	
	
	public int getV5ParsedNodeId() {
        Integer propValue = (Integer) getPropertyValue(PROPERTY_V5PARSEDNODEID);
        if (propValue == null) {
            // Without a stored id the node's own id stands in, so a node never copied reports
            // itself.
            return getId();
        }
        return propValue.intValue();
	}
	
	/**
	 * Sets the level associated with the V5MemberFunction.
	 * 
	 * @param level the level arguemnt
	 */
	public void setLevel(ILevel level) {
		setPropertyValue(PROP_LEVEL, level);
	}
	
	@Override
	public void writeFormattedText(StringBuilder buffer) {
        // When the original member unique name was kept, it is written verbatim instead of the
        // regenerated text.
        String origMUN = (String)getPropertyValue("originalV5MUN");
        if (origMUN != null) {
            buffer.append(origMUN);
        } else {
    	    super.writeFormattedText(buffer);
        }
	}
	
	/**
	 * Determines whether the V5MemberFunction is a Calculated measure or not.
	 * 
	 * @returns true if it is a Calculated measure, otherwise false.
	 */
	public boolean isCalculatedMeasure() {
		// Four children with a simple node fourth; only a hierarchy that projects measures and no
		// other hierarchy counts, so tuples with dimensions are excluded.
		if (getNumberChildren() == 4) {
			IXQEQueryNode hNode = getChild(3);
			if (hNode.isOfCategory(EXP_V5_SIMPLE_NODE)) {
				MDXHierInfo hInfo = ((V5SimpleNode)hNode).getHierarchyInfo();
				// The below statement checks that measures are projected and ensures we are not 
				// dealing with cases where the calculation is based on a tuple that contains dimensionality.
				return (hInfo.projectsMeasures() && hInfo.getNumberOfNonMeasureHierarchiesProjected() == 0);
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Mark this V5 member fn node as a planner over measure member fn node.
	 * @param value true to mark the node, false to clear the mark
	 */
	public void setPlannerV5MemberFn(boolean value) {
	    if (!value) {
	        // Clearing removes the property rather than storing false, so the check below only
	        // needs to test for TRUE.
	        removeProperty(IS_PLANNER_V5_MEMBER_FN);
	    } else {
	        setPropertyValue(IS_PLANNER_V5_MEMBER_FN, Boolean.TRUE);
	    }
	}
	
	/**
	 * Get whether this node is a planner over measure member fn node.
	 * @return true if the node is marked, otherwise false
	 */
	public boolean isPlannerV5MemberFn() {
	    Object propValue = getPropertyValue(IS_PLANNER_V5_MEMBER_FN);
	    return (propValue != null && propValue.equals(Boolean.TRUE));
	}
}
