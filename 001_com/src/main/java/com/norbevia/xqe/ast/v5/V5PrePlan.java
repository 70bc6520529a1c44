/*
 * Query-tree node that reports the V5PREPLAN type and holds its type-name constants and the names
 * of two properties, one for a cached result and one for a caching result.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.XQEQueryNode;

public class V5PrePlan extends XQEQueryNode {

    public static final String NODE_TYPE_NAME = "V5PrePlan"; //$NON-NLS-1$
    public static final String V5_NODE_NAME = "V5PrePlan"; //$NON-NLS-1$

    public static final String CACHED_RESULT = "cachedResult"; //$NON-NLS-1$
    public static final String CACHING_RESULT = "cachingResult"; //$NON-NLS-1$

    public V5PrePlan() {
    }

    public int getType() {
        return V5NodeTypeEnum.V5PREPLAN;
    }
}
