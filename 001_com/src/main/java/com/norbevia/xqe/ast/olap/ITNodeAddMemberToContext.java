/*
 * Contract for query nodes that report whether they depend on the context of a given hierarchy,
 * with one child node to ignore, plus a property key.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IHierarchy;

public interface ITNodeAddMemberToContext extends IXQEQueryNode
{
    static final String PROP_REPLACE_UNRESOLVED_CM_REFS = "replaceUnresolvedCurrentMemberRefs";
    
    boolean isContextDependent(
            IHierarchy memberDimension,
            AbstractMDXNode ignoreChildNode);
    
}
