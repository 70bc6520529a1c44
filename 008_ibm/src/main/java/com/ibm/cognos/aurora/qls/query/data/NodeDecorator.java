/*
 * Wraps a model node and forwards the INode calls to it, adding two mutable drill flags that only
 * the wrapper holds. AttributeValue stores one of these as its attribute and answers canDrillUp
 * and canDrillDown from these flags. The placeholder members of AxisValue use canDrillDown to
 * choose which kind of child list to return. Equality and hashing go by the wrapped node alone.
 */
package com.ibm.cognos.aurora.qls.query.data;

import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;

/**
 * <code>NodeDecorator</code> extends an {@link INode} to provide the drillUp/drillDown
 * context for the node. All other calls are delegated to the wrapped node.
 */
public class NodeDecorator implements INode
{
    private final INode node;
    /**
     * Both flags start false and change only through the setters below; they are left out of
     * equals and hashCode, so changing them does not move a decorator within a hash set.
     */
    private boolean canDrillUp = false;
    private boolean canDrillDown = false;
    
    /**
     * Constructs a new {@link NodeDecorator} for the specified graph node. Both
     * drillUp and drillDown are initially disabled.
     * @param aNode model node
     */
    public NodeDecorator(final INode aNode) { 
    	this.node = aNode; 
    }
    
    /** {@inheritDoc} */
    public IAssociativeModel getModel() { 
    	return this.node.getModel(); 
    }
    
    /** {@inheritDoc} */
    public String getId() { 
    	return this.node.getId(); 
    }
    
    /** {@inheritDoc} */
    public String getLabel() { 
    	// Only getLabel guards against a null wrapped node, returning the text "null" instead of
    	// delegating.
    	if (this.node == null)
    		return "null";
    	return this.node.getLabel(); 
    }
    
    /** {@inheritDoc} */
    public ENodeType getType() { 
    	return this.node.getType(); 
    }

	/** {@inheritDoc} */
	public Object getProperty(String name) {
		return this.node.getProperty(name);
	}

	/** {@inheritDoc} */
	public void setProperty(String name, Object value) {
		this.node.setProperty(name, value);
	}
	
	/** {@inheritDoc} */
	public boolean isCategory() {
		return this.node.isCategory();
	}

	/** {@inheritDoc} */
	public boolean isMetric() { 
		return this.node.isMetric(); 
	}
	
	/** {@inheritDoc} */
	public boolean isAttribute() { 
		return this.node.isAttribute(); 
	}
	
	/** {@inheritDoc} */
	public boolean isValue() { 
		return this.node.isValue(); 
	}
	
	/** {@inheritDoc} */
	public IConcept getConcept() { 
		return this.node.getConcept(); 
	}
	
	/** {@inheritDoc} */
	public void setConcept(IConcept concept) {
		this.node.setConcept(concept);
	}
	
    /** {@inheritDoc} */
	public IDataItem getDataItem() { 
		return this.node.getDataItem(); 
	}

	/** {@inheritDoc} */
	public void setDataItem(IDataItem di) {
		this.node.setDataItem(di);		
	}
	
	/** {@inheritDoc} */
	public void setConfidenceLevel(float conf) {
		this.node.setConfidenceLevel(conf);		
	}

	/** {@inheritDoc} */
	public float getConfidenceLevel() {
		return this.node.getConfidenceLevel();
	}

	/** {@inheritDoc} */
	public Iterable<IEdge> getEdges(String... labels) {
		return this.node.getEdges(labels);
	}

	/** {@inheritDoc} */
	public Iterable<IEdge> getOutEdges(String... labels) {
		return this.node.getOutEdges(labels);
	}
	
	/** {@inheritDoc} */
	public Iterable<IEdge> getInEdges(String... labels) {
		return this.node.getInEdges(labels);
	}
	
	/** {@inheritDoc} */
	public boolean connectsWith(INode other) {
		return this.node.connectsWith(other);
	}
	
	/** {@inheritDoc} */
	public Iterable<INode> getMetricNodesInScope() {
		return this.node.getMetricNodesInScope();
	}

	/** {@inheritDoc} */
	public boolean isInScopeWith(INode other) {
		return this.node.isInScopeWith(other);
	}

	/** {@inheritDoc} */
	public int hashCode() { return this.node.hashCode(); }
    
    /** {@inheritDoc} */
    public boolean equals(Object obj) {
        // Two decorators are equal when their wrapped nodes are equal, whatever their drill flags;
        // from this side, a bare INode is never equal to a decorator, even the node it wraps.
        if (!(obj instanceof NodeDecorator))
            return false;
        return this.node.equals(((NodeDecorator) obj).node);
    }
    
    /** {@inheritDoc} */
    public String toString() { return this.node.toString(); }

    /**
     * Read through AttributeValue.canDrillUp and canDrillDown, which delegate straight to these
     * getters.
     */
    public boolean canDrillUp() { return this.canDrillUp; }
    
    public boolean canDrillDown() { return this.canDrillDown; }

    /**
     * The setters change the flags in place, so each AttributeValue holding this decorator sees
     * the new setting.
     */
    public void setCanDrillUp(boolean flag) { this.canDrillUp = flag; }
    
    public void setCanDrillDown(boolean flag) { this.canDrillDown = flag; }
}
