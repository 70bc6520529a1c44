package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * For all MDXProperty nodes that access the MEMBER_KEY property in PowerCube,
 * the property is renamed to PPDS_KEY.
 * 
 * PowerCubes support a reserved property, Member Key, which is an integer value 
 * stored in the PPDS_KEY property.
 *
 */
public final class RenamePPDSKeyProperties extends ProviderTransformation {
	
	public RenamePPDSKeyProperties() {	
	    super("PC");
		mName = "Rename PPDS_KEY properties for PowerCube.";
		mPassNumbers = new int[]{ 46 };
		mTypes = new int[]{ OLAPNodeTypeEnum.COGMDX_PROPERTIES };
	}

	/**
	 * Renames the base property to PPDS_KEY.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {			
		// passesNodeCondition has checked that the first child is a base property (type 1025)
		// named MEMBER_KEY.
		BaseProperty prop = (BaseProperty) node.getChild(0);
		prop.setPropertyValue("propertyName", "PPDS_KEY");
	}
	
	/**
	 * The transformation applies to base properties named MEMBER_KEY.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// call the superclass to disallow applying the transformation for
		// dataSources other than powercube.
		if (!super.passesNodeCondition(node, environment))
			return false;
		
		// Child categories are checked before the first child is read and cast below.
		node.throwOnInvalidChildCategories();

		if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_BASE_PROPERTY) {
			traceNodeCondition(false, "The property is not a base property.", trace);
			return false;
		}
		
		String propName = ((BaseProperty)node.getChild(0)).getMDXName();
		
		// The match is exact and case-sensitive, so only MEMBER_KEY is renamed.
		if (!propName.equals("MEMBER_KEY")) {
			//not one of the properties that needs to be changed
			traceNodeCondition(false, "The property is not one of the properties that must be renamed.", trace);
			return false;
		}
					
		traceNodeCondition(true, "Property must be renamed.", trace);
		return true;	
	}
}

//end RenamePPDSKeyProperties
