/*
 * Describes a boolean-expression leaf node with its own type code. It needs no children and places
 * no category requirement at any index. It also declares a public property-name constant.
 */
package com.norbevia.xqe.ast.olap;

//====================================================================
// TNodeTrueFalse
//     Expression
//       BooleanExpression
//

public class TNodeTrueFalse extends AbstractMDXBooleanExpression {
	
    public static final String PROP_EQUALS_TRUE = "equalsTrue";

	// ====================================================================
	// Public
	
    @Override
    public boolean isOfCategory(int category) {
	    // Its own code returns true. Others defer to AbstractMDXBooleanExpression's categories.
	    if (category == OLAPNodeTypeEnum.TNODE_TRUE_FALSE) {
			return true;
		}
	    return super.isOfCategory(category);
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		// Every index, including 0, gets an empty array, so no child slot is typed.
		return new int[] { };
	}

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_TRUE_FALSE;
	}

	@Override
	public int getMinimumNumberChildren() {
		// A zero minimum lets the node stand alone as a leaf.
		return 0;
	}
}
