/*
 * A query node for a set function whose kind is an ESetFunction held in the "type" property. It
 * also carries an optional member context and a default measure unique name, each a plain property
 * read back by its getter.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/* A set function, like children, descendants,... */
public class SetFunction extends AbstractFunction	implements ISetFunction
{
	private static final String PROPERTY_TYPE = "type";
	public static final String SHOWPARENTMEMBERS = "showParentMembers";

	public SetFunction(){}
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SET_FUNCTION;
	}	
	
	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.expression.ISetFunction#getFunctionType()
	 */
	@Override
	public ESetFunction getFunctionType(){
		return (ESetFunction) getPropertyValue(PROPERTY_TYPE);
	}

	public void setFunctionType(ESetFunction type){
		// The type is stored before the name is derived from it, so a null type throws
		// NullPointerException at toString after the property has already been written.
		setPropertyValue(PROPERTY_TYPE, type);
		setName(type.toString());
	}

	@Override
	public void accept(IQueryNodeVisitor visitor){
		visitor.visit(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.expression.ISetFunction#getContext()
	 */
	@Override
	public IMember[] getContext(){
		// Stored under a literal key rather than a constant, so setContext must use exactly the
		// same string.
		return (IMember[]) getPropertyValue("context");
	}
	
	public void setContext(IMember[] context){
		setPropertyValue("context", context);
	}
	
	public String getDefaultMeasureUniqueName() {
		return (String)getPropertyValue("defaultMeasure");		
	}

	public void setDefaultMeasureUniqueName(String defaultMeasure) {
		setPropertyValue("defaultMeasure", defaultMeasure);
	}
	
}
