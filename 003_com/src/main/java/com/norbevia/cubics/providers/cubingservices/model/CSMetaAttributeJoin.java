/*
 * Models one condition of a join: a left and a right attribute reference linked by an operator
 * attribute. getAliasedSQLExpression renders it as left SQL, operator, right SQL, and
 * getJoinOperands returns the two resolved attributes. Both rely on getParentOfJoinAttribute,
 * which uses the enclosing CSMetaJoin's category to find the facts or dimension that owns each
 * side. For that reason this node must sit directly under a CSMetaJoin.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.HashMap;

public class CSMetaAttributeJoin extends CSMetaObject implements ISQLExpression {

	String operator = null;
	
	public CSMetaAttributeJoin() {
		super();
	}

	public String getOperator() {
		if(operator == null){
			operator = captureAttribute("operator");			
		}
		return operator;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cubics.providers.cubingservices.model.CSMetaObject#captureContents(boolean)
	 */
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getOperator();
		clearDOMNode();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cubics.providers.cubingservices.model.ISQLExpression#getAliasedSQLExpression(com.norbevia.cubics.providers.cubingservices.model.CSMetaObject, java.util.HashMap)
	 */
	public String getAliasedSQLExpression(CSMetaObject parent, HashMap<String,String> tabAliasMap) {
		String operator = getOperator();
		CSMetaLeftAttributeRef lefty = (CSMetaLeftAttributeRef)getFirstChildByType(CSMetaLeftAttributeRef.class);
		CSMetaRightAttributeRef righty = (CSMetaRightAttributeRef)getFirstChildByType(CSMetaRightAttributeRef.class);
		CSMetaJoin join = (CSMetaJoin) (getParent());
		
		CSMetaObject leftParent=null;
		CSMetaObject rightParent=null;
		
		leftParent = getParentOfJoinAttribute(join, true);
		rightParent = getParentOfJoinAttribute(join, false);
		
		String leftyStr = lefty.getAliasedSQLExpression(leftParent, tabAliasMap);
		String rightyStr = righty.getAliasedSQLExpression(rightParent, tabAliasMap);
		
		// The parts are concatenated with no spaces added, so left a, operator = and right b give
		// a=b.
		return  leftyStr + operator + rightyStr;
	}
	
	/**
	 * Index 0 holds the left attribute and index 1 the right, each resolved within the owner
	 * chosen for its side.
	 */
	public CSMetaAttribute[] getJoinOperands() {
		CSMetaAttribute result[] = new CSMetaAttribute[2];
		
		CSMetaLeftAttributeRef lefty = (CSMetaLeftAttributeRef)getFirstChildByType(CSMetaLeftAttributeRef.class);
		CSMetaRightAttributeRef righty = (CSMetaRightAttributeRef)getFirstChildByType(CSMetaRightAttributeRef.class);
		CSMetaJoin join = (CSMetaJoin) (getParent());
		
		CSMetaObject leftParent=null;
		CSMetaObject rightParent=null;
		
		leftParent = getParentOfJoinAttribute(join, true);
		rightParent = getParentOfJoinAttribute(join, false);
			
		result[0] = lefty.getAttribute(leftParent);
		result[1] = righty.getAttribute(rightParent);
		
		return result;
	}

	/*
	 * Finds the facts or dimension that owns the attribute on one side of the join
	 */
	private CSMetaObject getParentOfJoinAttribute(CSMetaJoin join, boolean leftSide){
		String joinCat = (join.getCategory()).toLowerCase();
		
		if (joinCat.equals("f:f")){
			CSMetaFacts parentFacts = (CSMetaFacts)join.getParent();
			return parentFacts;
		}
		
		if (joinCat.equals("d:d")){
			CSMetaDimension parentDim = (CSMetaDimension)join.getParent();
			return parentDim;
		}
		
		CSMetaDimensionInfo parentDI = (CSMetaDimensionInfo)join.getParent();
		CSMetaDimension dim = null;
		CSMetaFacts facts = null;
		
		
		// determine the dimension, fact join category
		// format: (left)(right)
		if ((leftSide && joinCat.equals("f:d")) ||
			!leftSide && joinCat.equals("d:f")){
			// The dimension info's parent must be a CSMetaCubeModel. The result is null when that
			// model has no facts child.
			CSMetaCubeModel cubeModel = (CSMetaCubeModel)(parentDI.getParent());
			
			for (int y=0; y<cubeModel.getChildCount(); y++){
				CSMetaObject child = cubeModel.getChild(y);
				if (child instanceof CSMetaFacts){
					facts = (CSMetaFacts)child;
					break;							
				}
			}
			return facts;
		} 
		
		if ((leftSide && joinCat.equals("d:f")) ||
				!leftSide && joinCat.equals("f:d")){
			
			// The result is null when the dimension info holds no dimension reference.
			for (int x=0; x<parentDI.getChildCount(); x++){
				CSMetaObject child = parentDI.getChild(x);
				if (child instanceof CSMetaDimensionRef){
					CSMetaDimensionRef dimRef = (CSMetaDimensionRef)child;
					dim = dimRef.getDimension();
					break;
				}
			}
			return dim;		
			
		}
		// Reached for any category other than f:f, d:d, f:d or d:f.
		return null;
	}
	
}
