/*
 * Base for query-spec nodes: it adds a text form built from the node's dump and a lookup of the
 * physical model. The instance lookup searches the child nodes depth first, and the deprecated
 * static lookup resolves a model from a metadata node.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQEQueryNode;
import com.ibm.cognos.aurora.core.model.NavigationHelper;

/**
 * @see IQueryNode
 */
public abstract class QuerySpecAbstractNode extends XQEQueryNode implements IQueryNode
{

    public QuerySpecAbstractNode()
    {

    }

    @Override
    public String toString()
    {
        // The text form is the full node dump, so it can be long for large trees.
        return this.dumpToString();
    }

    public IPhysicalModel findPhysicalModel() {
        // Children are searched in order, and each IQueryNode child recurses into its own
        // children. The first non-null model wins, and children that are not IQueryNode are
        // skipped.
        for(IXQEQueryNode c : getChildren()) {
            if(c instanceof IQueryNode) {
                IPhysicalModel m = ((IQueryNode)c).findPhysicalModel();
                if(null != m)
                    return m;
            }
        }        
        // Returned when there are no children or no child yields a model.
        return null;
    }
    
    @Deprecated
    protected static IPhysicalModel findPhysicalModel(INode n) {
        if(null == n)
            return null;

        IPhysicalModel model = null;
        
        // A metric or attribute resolves through its data item and its physical metadata, and a
        // null at either step ends the search with null.
        if(n.isMetric() || n.isAttribute()) {
            IDataItem di = n.getDataItem();
            if(null == di) {
                return null;
            }
            IPhysicalMetadata md = di.getPhysicalMetadata();
            if(null == md) {
                return null;
            }
            return md.getModel();
        }
        
        if(n.isCategory()) {            
            // A category has no direct model, so each of its attribute nodes is tried in turn, and
            // the first model found is returned.
            for(INode attrNode : NavigationHelper.getAttributeNodes(n)) {
                model = findPhysicalModel(attrNode);
                if(null != model)
                    return model;
            }
        }
        
        return null;
    }    
}
