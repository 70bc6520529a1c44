package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.Iterator;

/**
 * Rejects queries that reference different hierarchies from the same dimension
 * by throwing an unsupported query exception naming those hierarchies.
 */
public final class UseOLAPForDiffHierarchiesFromSameDimension extends SAPBWTransformation {
    /**
     * Wraps each hierarchy's unique name in the error message, for example "[A]","[B]".
     */
    private static final String DOUBLE_QUOTES = "\"";
    
    public UseOLAPForDiffHierarchiesFromSameDimension() {
        mName = "Throw exception when there are different hierarchies from the same dimension in the query.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        // apply always throws; it is reached only after passesNodeCondition has found at least one
        // such hierarchy.
        MDXQuery mdxQuery = (MDXQuery) node;
       
        // if we get here we know that there are some hierarchies from the same dimension in this
        // query. Put their unique name in the error message so that it's clear what happened.
        StringBuilder und = new StringBuilder();
        Iterator<IHierarchy> hierarchies = mdxQuery.getReferencedMultipleHierarchies().iterator();
        while (hierarchies.hasNext()) {
            und.append(DOUBLE_QUOTES);
            und.append(hierarchies.next().getV5UniqueName());
            und.append(DOUBLE_QUOTES);
            und.append(",");
        }
        // Drops the trailing comma. This relies on the list being non-empty, which
        // passesNodeCondition guarantees; with an empty list, setLength(-1) would throw
        // StringIndexOutOfBoundsException.
        und.setLength(und.length() - 1);
        
        // throw the exception.
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_MultipleHierarchiesFromSameDimension,
                                          und.toString());
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace valT = env.getTrace();
        if (!super.passesNodeCondition(node, env)) {
            return false;
        }
        MDXQuery mdxQuery = (MDXQuery) node; 
        
        // An empty list means the query passes and no exception is thrown.
        if (mdxQuery.getReferencedMultipleHierarchies().size() == 0) {
            traceQueryCondition(false, "No hierarchies from the same dimension.", valT);
            return false;
        }
        
        traceQueryCondition(true, "Found different hierarchies from the same dimension in the query.", valT);
        return true;
    }
    
}
