/*
 * Shared base for the transformations that build executable MA query nodes. Its condition admits a
 * node only when the parent is already an executable XMARequest, so queries are converted only
 * after the request root exists. setQueryProperties copies locale, depth, start-at values, enum
 * labels and the GenerateV5 value from the source node onto the new XMAQuery, and it sets the
 * multiple-paths flag. Being abstract, it is used only through subclasses.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAQuery;
import com.norbevia.xqe.trace.XQETrace;

public abstract class GenerateXMAQuery extends Transformation {
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        int parentType = node.getParent().getType();
        boolean status = parentType == XNodeTypeEnum.XMAREQUEST;
        
        if (status) {
            traceQueryCondition(status, 
                                "The parent is an executable MA node.", 
                                trace);        
        }
        else {
            traceQueryCondition(status, 
                                "The parent is not an executable MA node.", 
                                trace);        
        }
        return status;
    }    

    /**
     * Multiple-path detection scans xQuery's children, not node's, so call this after the new
     * query holds its children.
     */
    protected void setQueryProperties(XMAQuery xQuery,
                                      IXQEQueryNode node)  {


        // An empty string counts as absent, and the locale is then left unset.
        String value = (String) node.getPropertyValue("authoringLocale");
        if (null != value && !value.equals("")) {
            xQuery.setAuthoringLocale(value);
        }
        
        // "3" becomes depth 3; a missing or empty value gives -1; a non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        value = (String) node.getPropertyValue("Depth");
        if (null != value && !value.equals("")) {
            xQuery.setDepth(Integer.valueOf(value));
        }
        else {
            xQuery.setDepth(-1);
        }

        value = (String) node.getPropertyValue("start_at");
        // start_atPath is a fallback only when start_at is null; an empty start_at is kept, and if
        // both are null, null is set.
        if (value == null) {
            value = (String) node.getPropertyValue("start_atPath");
        }
        xQuery.setStartAt(value);
        
        // These three values are passed on unchanged, null included.
        value = (String) node.getPropertyValue("start_atRef");
        xQuery.setStartAtRef(value);
        
        value = (String) node.getPropertyValue("_enumLabels");
        xQuery.setEnumLabels(value);

        value = (String) node.getPropertyValue("GenerateV5");
        xQuery.setGenerateV5(value);

        // Do we have Multiple paths?
        IXQEQueryNode[] children = xQuery.getChildren();
        // The first MA_START_AT child sets the flag as the string "true" and ends the scan; with
        // no such child the flag setter is never called.
        for (IXQEQueryNode child: children) {
            if (child.getType() == MANodeTypeEnum.MA_START_AT) {
                xQuery.setMultiplePathsFlag("true");
                break;
            }
        }

    }
    
}
