package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will reset the isNoMember bit in the MDXDefaultMember 
 * node to false when the data source does not require the no defaultMember
 * or the default member is from the default hierarchy.
 * 
 *
 */
public final class ResetIsNoMemberPropOnMDXDefaultMemberWhenNotRequired extends Transformation {

	/**
	 * These are the return codes of isNoMemberDefaultMember; only the two reset cases make the
	 * transformation apply.
	 */
	public final static int IS_NO_MEMBER = 0;
	public final static int IS_NOT_NO_MEMBER = 1;
	public final static int DATASOURCE_DOES_NOT_REQUIRES_NO_MEMBER = 2;
	public final static int DEFAULTMEMBER_IS_FROM_DEFAULTHIERARCHY = 3;

	/**
	 * Creates a transformation that matches an MDXDefaultMember.  The MDXDefaultMember
	 * will be checked further in passesNodeCondition().
	 */
	public ResetIsNoMemberPropOnMDXDefaultMemberWhenNotRequired() {
		mName = "Reset IsNoMember property on MDXDefaultMember when not required.";
		mPassNumbers = new int[]{ 46 };
		mTypes = new int[]{ OLAPNodeTypeEnum.MDX_DEFAULTMEMBER };
	}

	/**
	 * Reset the NoMember flag on the default member.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {			
		MDXDefaultMember mdxDefaultMember = (MDXDefaultMember)node;
		mdxDefaultMember.setPropertyIsNoMember(false);
	}
	
	
	
	/**
	 * The transformation should apply only if the default member is of type NoMember.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXDefaultMember defaultMember = (MDXDefaultMember)node;
		int status = isNoMemberDefaultMember(defaultMember);
		if (status == IS_NOT_NO_MEMBER) {
			traceQueryCondition(false, "Default Member is not NoMember.", trace);
			return false;
		} else if (status == DATASOURCE_DOES_NOT_REQUIRES_NO_MEMBER) {
			traceQueryCondition(true, "DataSource does not require noMember defaultMember.", trace);
			return true;
		} else if (status == DEFAULTMEMBER_IS_FROM_DEFAULTHIERARCHY) {
			traceQueryCondition(true, "Default Member is from default hierarchy.", trace);
			return true;
		} else {
			// IS_NO_MEMBER is the one case where the NoMember default member is required and is
			// kept.
			traceQueryCondition(false, "Default Member is a NoMember and its use is acceptable.", trace);
			return false;
		}
		
	}

	/**
	 * The results are returned as integer constants.
	 * @param defaultMember
	 * @return - IS_NO_MEMBER if MDXDefaultMember.isNoMember is true and data source requires no member default member
	 * and the hierarchy does not use the default hierarchy.
	 * IS_NOT_NO_MEMBER  if MDXDefaultMember.isNoMember is false.
	 * DATASOURCE_DOES_NOT_REQUIRES_NO_MEMBER if MDXDefaultMember.isNoMember is true and data source does not requires no member default member.
	 * DEFAULTMEMBER_IS_FROM_DEFAULTHIERARCHY if MDXDefaultMember.isNoMember is true and the hierarchy uses the default hierarchy.
	 */
	public static int isNoMemberDefaultMember(MDXDefaultMember defaultMember) {
		boolean status = defaultMember.getPropertyIsNoMember();
		if (!status) {
			return IS_NOT_NO_MEMBER;
		}
		MDXQuery mdxQuery = (MDXQuery)defaultMember.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// With no enclosing MDX query the data source cannot be asked, so the NoMember flag is
		// left unchanged.
		if (mdxQuery == null) {
			return IS_NO_MEMBER;
		}
		
		status = !mdxQuery.dataSourceRequiresNoMemberDefaultMember();
		
		if (status) {
			return DATASOURCE_DOES_NOT_REQUIRES_NO_MEMBER;
		}
		
		// The first child is taken as the hierarchy node; a default member of the dimension's
		// default hierarchy does not need NoMember.
		AbstractMDXHierarchy hierarchy = (AbstractMDXHierarchy)defaultMember.getChild(0);
		status = hierarchy.getHierarchy().equals(hierarchy.getHierarchy().getDimension().getDefaultHierarchy());
		
		if (status) {
			return DEFAULTMEMBER_IS_FROM_DEFAULTHIERARCHY;			
		} else {
			return IS_NO_MEMBER;
		}
		
	}
	

		
}

//end ResetIsNoMemberPropOnMDXDefaultMemberWhenNotRequired
