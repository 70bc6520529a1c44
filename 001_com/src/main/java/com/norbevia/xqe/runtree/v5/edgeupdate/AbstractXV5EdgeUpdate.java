package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

// This class is meant to be a root class for all the XNodes that
// get the original V5Result modified base on the specs provided by a concrete implementation.
public abstract class AbstractXV5EdgeUpdate extends XNode
{   
    /**
     * Attribute name for the edge number in the captured plan XML.
     */
    static final String EDGENUM = "EdgeNum";
    
    private static final long serialVersionUID = 0;


    @Override
    protected abstract IValue executeImpl(XDataContext dataContext);

    @Override
    public boolean isOfCategory(int category)
    {
        // 501162 is the category shared by all edge update nodes
        return category == getType()
            || category == XNodeTypeEnum.ABSTRACTXV5EDGEUPDATE
            || super.isOfCategory(category);
    }      
  
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // This only delegates to XNode. It stays as a hook for subclasses.
        super.capture(env, inputNode);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }
}
