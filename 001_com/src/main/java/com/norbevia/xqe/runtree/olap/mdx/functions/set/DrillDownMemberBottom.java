package com.norbevia.xqe.runtree.olap.mdx.functions.set;

/*
 * Implementation of the DrillDownMemberBottom(<set>,<set>[[,] [RECURSIVE])
 * 
 */
public class DrillDownMemberBottom extends DrillDownMemberTop {
	/**
	 * Only the name differs from DrillDownMemberTop; the inherited logic presumably chooses the
	 * variant from getName().
	 */
	private static final String DRILL_DOWN_MEMBER_BOTTOM = "DrillDownMemberBottom";

	/** ******* Implementation of Function interface ******* */
	/**
	 * Name of the function
	 * 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName() {
		return DRILL_DOWN_MEMBER_BOTTOM;
	}

}

// End of class DrillDownMemberBottom
