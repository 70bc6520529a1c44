/*
 * Exposes the expressions whose data types are compared and records whether they proved
 * incompatible, under the two property-key constants.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;

public interface ISQLTypeComparable {

    public final static String PROMOTE_TO                     = "dataType.promotion";
    public final static String HAS_INCOMPATIBLE_TYPES_PROP_BOOL = "has_incompatible_types";

    public IXQEQueryNode[] getExpressions();
    
    public void setIncompatibleType(boolean valueIsIncompatible);
}
