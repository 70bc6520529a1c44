package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.util.V5ParameterUtil;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class V5BoundParameter extends V5BoundToMetadata {
	public static final String NODE_TYPE_NAME = "V5BoundParameter";

	/**
	 * the name of the report prompt/parameter
	 */
	public static final String PROP_STRING_PARAMETER_NAME = "parameterName";

	/**
	 * the dataItem associated with the param in the case that the param was inserted into a calc
	 */
	public static final String PROP_OBJECT_REF_DATAITEM = "refDataItem";
	
	/**
	 * temporary property on the parameter node indicating if the parameter is a multi-level member attribute
	 * 
	 */
	public static final String PROP_BOOLEAN_ISMULTILEVEL = "isMultiLevel";
	
	/**
	 * temporary property on the parameter node indicating if the parameter is a multi value.
	 * 
	 */
	public static final String PROP_BOOLEAN_ISMULTIVALUE = "isMultiValue";
	
	/**
	 * the argument mode for the parameter
	 * 
	 */
	public static final String PROP_STRING_ARGUMENT_MODE = "argMode";
	
	/**
	 * the value for a simple parameter, for example in promptvalues 
	 * 
	 */
	public static final String PROP_STRING_VALUE = "inValue";
	
	private static final String PROP_STRING_ISMASTERDETAIL = "isMasterDetailLink";
	
	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER;
	}
	
	@Override
	public boolean isOfCategory(int cat) {
		if (cat == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER)
			return true;
		return super.isOfCategory(cat);
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * set the name of the parameter
	 * @param parameterName
	 */
	public void setParameterName(String parameterName) {
		setPropertyValue(PROP_STRING_PARAMETER_NAME, parameterName);
	}
	
	/**
	 * get the name of the parameter
	 * @return
	 */
	public String getParameterName() {
		return (String)getPropertyValue(PROP_STRING_PARAMETER_NAME);
	}

	
	/**
	 * set the ref dataitem. The dataitem is set only if the parameter is
	 * the child of a V5Calculation and that calculation has been classified (thru calcclassifier).
	 * @param item
	 */
	public void setDataItemRef(V5DataItem item) {
		setPropertyValue(PROP_OBJECT_REF_DATAITEM, item);
	}
	
	/**
	 * get the ref dataitem. The dataitem is set only if the parameter is
	 * the child of a V5Calculation and that calculation has been classified (thru calcclassifier)
	 * then the ref dataitem will be set.
	 * @return
	 */
	public V5DataItem getRefDataItem() {
		return (V5DataItem)getPropertyValue(PROP_OBJECT_REF_DATAITEM);
	}

	public void setIsLiteral(boolean booleanValue) {
		setPropertyValue("isLiteral", booleanValue);
	}
	
	public boolean isLiteral() {
		// Unboxing throws NullPointerException if setIsLiteral was never called, and many methods
		// here call this first.
		return (Boolean)getPropertyValue("isLiteral");
	}
	
	public IHierarchy getHierarchy() {
		return V5ParameterUtil.getHierarchy(this);
	}
	
	 /**
     * get the datatype represented by the node.
     * 
     * @return datatype
     */    
	public IDataType getDataType(){
		return (IDataType)getPropertyValue("datatype");
	}
	
	/**
	 * @param datatype
	 */
	public  void setDataType(IDataType datatype){
		setPropertyValue("datatype", datatype);
	}
	
	/**
	 * returns the hierarchy info of the parameter
	 */
	public MDXHierInfo getHierarchyInfo() {
		// When there is no hierarchy, this falls back to the superclass info; otherwise the info
		// holds just this hierarchy.
		IHierarchy h = getHierarchy();
		if (h == null)
			return super.getHierarchyInfo();
		MDXHierInfo hierinfo = new MDXHierInfo();
		hierinfo.appendProjectedHierarchy(h);
		return hierinfo;
	}
	
	public boolean isMultiLevelPrompt(PlanningEnvironment env) {
		//check for multi level prompt
		boolean ismultilevel = false;
		// The computed answer is cached in PROP_BOOLEAN_ISMULTILEVEL, so later calls return the
		// first result even if the levels or literal flag change afterwards; env is not consulted.
		if (getPropertyValue(PROP_BOOLEAN_ISMULTILEVEL) != null)
			return getPropertyValue(PROP_BOOLEAN_ISMULTILEVEL) == Boolean.TRUE;

		// A literal parameter is never multi-level; otherwise it is multi-level only when more
		// than one level is bound, so one level gives false.
		if (!isLiteral()) {
			ismultilevel = V5ParameterUtil.getLevels(this).size() > 1; 
		}
		setPropertyValue(PROP_BOOLEAN_ISMULTILEVEL, ismultilevel);
		return ismultilevel;
	}
	
	public boolean isMultiValuePrompt() {
		boolean multivalue = false;
		
		// A master-detail parameter is never multi-value, even if PROP_BOOLEAN_ISMULTIVALUE was
		// set to true.
		if (isMasterDetailParameter())
			return false;

		Object isMultiValuePropertyValue = getPropertyValue(PROP_BOOLEAN_ISMULTIVALUE);
		if (isMultiValuePropertyValue!= null && (Boolean)isMultiValuePropertyValue)
			return true;
		// literal prompt
		if (isLiteral()) {
			// An intervening 201101 node is skipped so the test looks at the real enclosing
			// expression.
			IXQEQueryNode parent = getParent();
			if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
				parent = parent.getParent();
			
			multivalue = parent.isOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_IN_EXP});
			
			if (multivalue) {
				// Being the first child of a 201011 parent does not count as multi-value; only the
				// later children do.
				if (parent.getChild(0) == this) {
					multivalue = false;
				}
			}
		}
		return multivalue;		
	}
	
	/**
	 * @return true if the parameter is a multimember prompt.
	 */
	public boolean isMultiMemberPrompt() {

		// Master-detail parameters are never treated as multi-member, whatever their parent.
		if (isMasterDetailParameter()) {
			return false;
		}

		boolean isMultiMember = false;
		if (isLiteral()) {
			return false;
		} else {
			IXQEQueryNode parent = getParent();
			isMultiMember
					= parent.isOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, V5ExpNodeTypeEnum.V5_EXP_IN_EXP });
			if (isMultiMember) {
				return true;
			}
			// A member prompt under a 201101 set ancestor counts as multi-member unless that
			// ancestor is a coercion.
			if (!isMultiMember && isMemberPrompt()) {
				// a set prompt is for a set of members (not ordered members) unless its set ancestor is a coercion
				V5SetFunction ancestor = 
					(V5SetFunction) this.getAncestorOfCategory(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
				isMultiMember = (ancestor != null) && !ancestor.isCoercion();
				if (isMultiMember) {
					return true;
				}
			}
		}

		return isMultiMember;
	}
	
	public boolean isMemberPrompt() {
		Object property = getPropertyValue("isMemberParameter");
		if (property == null)
			return false;
		return (Boolean)property;
		
	}
	
	public boolean isLevelIndex() {
		boolean levelIndexPrompt = false;
		if (isLiteral()) {
			IXQEQueryNode parent = getParent();
			// True only for a literal that is the second child (index 1) of a 201062 or 201083
			// parent.
			levelIndexPrompt = 
				parent.isOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN, V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN}) &&
					(parent.getPositionOfChild(this) == 1);
		}
		return levelIndexPrompt;
	}
	
	/**
	 * checks if the parameter is a null value
	 * @return
	 */
	public boolean hasNullValue() {
		
		// Looks the parameter up by name in the request; a parameter missing from the request
		// counts as not null.
		RequestEnvironment req = (RequestEnvironment)this.getPlanningEnvironment().getRequestEnvironment();
		Parameters reqParams = req.getRequestParameters();
		Parameter param = reqParams.getParameter(getParameterName());
		if (param == null) 
			return false;
		
		return param.getParameterValueItems().hasNullValue();
	}	
	
	/**
	 * Checks whether Metadata is available for the node. If the node belongs
	 * to a complex expression comprising a combination of prompt and calculated items
	 * metadata is supposed to be not available as such expressions are not resolved yet 
	 * (if the return value is true).
	 * @return
	 */
	public boolean isMetadataAvailable() {
		
		boolean bResult = false;
		// Literals always report metadata as available; so does a node that already has metadata.
		if (!isLiteral()) {
			IMetadata metaData = this.getMetadata();
			if (metaData == null) {
				IXQEQueryNode parent = getParent();
				
				if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
					parent = parent.getParent();
				
				// Without metadata, availability depends on the parent: it must be one of
				// PARENT_EXPRESSION_TYPES and every sibling must be of category 1001 or 201127,
				// otherwise false.
				if (parent.isOfTypes(V5ParameterUtil.PARENT_EXPRESSION_TYPES)) {
					IXQEQueryNode[] siblings = parent.getChildren();
					for (int i = 0; i < siblings.length; i++) {
						if (siblings[i] != this 
								&& !siblings[i].isOfCategories(new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NODE, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER})) {
							return bResult;
						}
					}
				} else
					return bResult;
				
			}
		}
		bResult = true;
		return bResult;
	}
	
	/**
	 * The checks run in a fixed order and the first match wins, appending its reason to msg.
	 * Reordering changes both the result and the message, because several checks return false for
	 * master-detail parameters.
	 */
	public boolean isPromptValueRequiredBeforePlanning(StringBuilder msg,MultiRequestContext multiRequestContext,PlanningEnvironment env) {
		boolean bRet = false;
		IXQEQueryNode parent = getParent();
		
		if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
			parent = parent.getParent();
		
		boolean isInRangePrompt = parent.isOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP});
		if (isInRangePrompt) {
			bRet = true;
			msg.append("The node is a IN_RANGE prompt.");
			return bRet;			
		}
		
		// Multi-value prompts only need a value early when they are outside a relational query.
		if (isMultiValuePrompt() && !RQPUtilities.isUnderRelationalQuery(this)) {
			bRet = true;
			msg.append("The node is a multiple value selection prompt inside a non-relational query.");
			return bRet;
		}
		
		if (isMultiMemberPrompt()) {
			bRet = true;
			msg.append("The node is a multiple member selection prompt.");
			return bRet;
		}

		// A multi-level master-detail parameter appends a message but still returns false.
		if (isMultiLevelPrompt(env)) {
			if (isMasterDetailParameter()) {
				msg.append("The node is a multiple level member set in master-detail.");
				return false;
			}
			
			msg.append("The node is a multiple level member set selection prompt.");
			return true;
		}
		
		if (isLevelIndex()) {
			bRet = true;
			msg.append("The node is an level index prompt.");
			return bRet;			
		}
		
		if (this.hasNullValue()) {
			bRet = true;
			msg.append("The node has a NULL parameter value.");
			return bRet;			
		}

		// Master-detail parameters skip the request-wide null check below.
		if (isMasterDetailParameter()) {
			return false;
		}

		// check whether request contains NULL value
		RequestEnvironment req = (RequestEnvironment)this.getPlanningEnvironment().getRequestEnvironment();
		Parameters reqParams = req.getRequestParameters();
		if (reqParams.containsParameterWithNullOrNilValue() ) {
			bRet = true;
			msg.append("The request contains at least one parameter with a NULL parameter value.");
			return bRet;						
		}
		
		return bRet;		
	}	
	
	/**
	 * checks if parameter could be empty, this happens when master-detail link 
	 * is defined for this parameter and prompt levels could be null for created context.
	 * @return
	 */
	public boolean couldBeEmpty() {
		// Only master-detail parameters can be empty. The result is true when some master link
		// projects a level that the detail levels do not, for example master projects levels A and
		// B while the detail has only A.
		if (!this.isMasterDetailParameter()) return false;
			
		boolean result = false;
		// 1-iterate only over projected levels - only those matter for the promptLevelInfo
		// 2-iterate over the masterdetail names which map to project masters 
		List<ILevel> detailLevels = V5ParameterUtil.getLevels(this);
		List<String> mdLinkNames = (List<String>)getPropertyValue("masterDetailLinkNames");
		
		// No link names means nothing can be missing, so the result is false.
		if (mdLinkNames == null || mdLinkNames.isEmpty()) return result;
		
		for (String mdLinkName : mdLinkNames) {
			MDXLevelInfo detailLevelInfo = new MDXLevelInfo();
			detailLevelInfo.addProjectedLevels(detailLevels);
			MDXLevelInfo masterLevelInfo = V5ParameterUtil.getPromptLevelInfoFromMasterDetailLink(this, mdLinkName);
			
			// Links with no resolvable level info are ignored.
			if (masterLevelInfo == null) continue;
			
			List<ILevel> masterLevels = Collections.emptyList(); 
			// Only the first projected master hierarchy is compared.
			if (masterLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() > 0) {	
				IHierarchy hier = masterLevelInfo.getHierarchyInfo().getProjectedHierarchy(0); 
				masterLevels = masterLevelInfo.getProjectedLevels(hier);
			}
			for (ILevel level : masterLevels) {
				if (!detailLevelInfo.projectsLevel(level)) {
					result = true;
					break;
				}				
			}
	    
			if (result) break;
		}
		return result;
	}
	
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		return V5ParameterUtil.getHierarchyLevelInfo(this, forHierarchy, fncs);
	}	

	public boolean isMasterDetailParameter() {
		Object property = getPropertyValue(PROP_STRING_ISMASTERDETAIL);
		if (property == null) return false;
		return (Boolean)property;
	}
	public void setIsMasterDetailParameter(boolean value) {
		setPropertyValue(PROP_STRING_ISMASTERDETAIL, value);
	}
	
	public void setMultivalued(boolean value) {
		setPropertyValue(PROP_BOOLEAN_ISMULTIVALUE, value);
	}
	
	public void setIsMemberPrompt(boolean val) {
		this.setPropertyValue("isMemberParameter", val);
	}
	@Override
	public boolean isSameExpression(IXQEQueryNode node,boolean compareCalcDefiniton) {
		boolean bRet = false;
		int nodeType = getType();
		// Two parameters match by name alone; compareCalcDefiniton is ignored. A null parameter
		// name on this node throws NullPointerException.
		if (nodeType == (node.getType())) {
			V5BoundParameter bvNode = (V5BoundParameter)node;
			String parameterName = getParameterName();					
			bRet = parameterName.equals(bvNode.getParameterName());			
		}
		return bRet;		
	}
	
	public void setMode(String mode) {
		setPropertyValue(PROP_STRING_ARGUMENT_MODE, mode);
	}

	public String getMode() {
		return (String)getPropertyValue(PROP_STRING_ARGUMENT_MODE);
	}
	
	public void setQueryName(String name) {
		setPropertyValue("queryName", name);
	}
	
	public void setInValue(String value) {
		setPropertyValue(PROP_STRING_VALUE, value);
	}
	
	public String getInValue() {
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}
	
	@Override
	public boolean isOLAPConstruct() {
		boolean b = super.isOLAPConstruct();
		if (b) {
			/* a parameter inside a query set join operation is not treated as an OLAP construct */
			b = !V5Parameter.isInV5QueryOnSetJoinOperation (this);
		}
		return b;		
	}	
}
