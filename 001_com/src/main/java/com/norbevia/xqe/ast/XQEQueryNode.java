/*
 * Keeps a query-tree node's named properties in a map and its lineage, meaning the set of source
 * nodes it was derived from, and feeds both into tracing, dumping, copying and XML persistence.
 * setPropertyValue and removeProperty write a trace element when trace flag 256 is enabled, then
 * mark the tree modified. The typed getters return null, or a given default, when the stored value
 * has another type. Lineage is kept only while the planning environment has lineage tracking
 * enabled; it is created on first add and is spread, copied, cleared or dumped recursively over
 * the children. A separate flag marks the node as the root of an output subtree, and marking it is
 * traced.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEQueryNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Query tree node that has properties or Property nodes, which can be both
 * set and get.
 * 
 */
public abstract class XQEQueryNode extends XQEBaseQueryNode
{
    private final static String STRING_PROPERTY_KEY   = "key";
    private final static String STRING_LINEAGE        = "lineage";
    /**
     * Written as the attribute value when dumpProperties meets a null property.
     */
    public final static String STRING_NULL = "null";
    
    //mProperties consists of basic type or list of basic type and object of type IXQEProperties
    protected Map<String, Object> mProperties = new HashMap<String, Object>();
    private Collection<IXQEQueryNode> mLineage = null;		// lineage to source nodes
    protected boolean mRootOfSubtree;           // is this node the root of subtree, output node

    /**
     * Constructor
     */
    protected XQEQueryNode()
    {
    }

    /**
     * Copies the properties map to the target.
     *
     * @param target the target of the copy.
     */
    public void copyPropertiesTo(XQEQueryNode target)
    {
        // Each entry goes through the target's setPropertyValue, so every copied key is traced on
        // the target and marks it modified; the values are shared, not cloned.
        Iterator<Map.Entry<String, Object>> iter = mProperties.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, Object> pair = iter.next();
            target.setPropertyValue(pair.getKey(), pair.getValue());
        }
    }

    @Override
    final public Map<String, Object> getProperties()
    {
        // Returns a snapshot copy, so callers can change it without touching this node, and later
        // property changes do not show in it.
        return new HashMap<String, Object>(mProperties);
    }

    @Override
    public Object getPropertyValue(String key)
    {
        return mProperties.get(key);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.IXQEQueryNode#removeProperty(java.lang.String)
     */
	@Override
	final public void removeProperty(String key)
	{
        // The trace element is written before removal even when the key is absent, and removing a
        // missing key still marks the tree modified.
        XQETrace traceObj = getPlanningEnvironment().getTrace();

        if (traceObj != null)
        {
            boolean trace = traceObj.isEnable(256);

            if (trace)
            {
                traceObj.beginElement("removeProperty", getId());
                traceObj.attribute(STRING_PROPERTY_KEY, key);
                traceObj.endElement();
            }
        }

		mProperties.remove(key);
		setTreeHasBeenModified();
	}
	
    @Override
    final public Boolean getBooleanPropertyValue(String key)
    {
        Object value = mProperties.get(key);
        // Only an exact Boolean matches; for example an Integer 1 stored under the key yields
        // null, not a conversion.
        if (value instanceof Boolean)
        {
            return (Boolean)value;
        }
        else
        {
            return null;
        }
    }

    final public Boolean getBooleanPropertyValue(String key, Boolean defaultValue)
    {
        Object value = mProperties.get(key);
        // Same type rule as the one-argument form, but a missing key or a value of another type
        // returns defaultValue instead of null.
        if (value instanceof Boolean)
        {
            return (Boolean)value;
        }
        else
        {
            return defaultValue;
        }
    }

    @Override
    final public Integer getIntegerPropertyValue(String key)
    {
        // Only an exact Integer matches; a Long or the String "5" gives null.
        Object value = mProperties.get(key);
        if (value instanceof Integer)
        {
            return (Integer)value;
        }
        else
        {
            return null;
        }
    }

    @Override
    final public Float getFloatPropertyValue(String key)
    {
        Object value = mProperties.get(key);
        // There is no numeric widening: a Double stored under the key returns null here, and a
        // Float returns null from getDoublePropertyValue.
        if (value instanceof Float)
        {
            return (Float)value;
        }
        else
        {
            return null;
        }
    }

    @Override
    final public Double getDoublePropertyValue(String key)
    {
        Object value = mProperties.get(key);
        if (value instanceof Double)
        {
            return (Double)value;
        }
        else
        {
            return null;
        }
    }
    


    @SuppressWarnings("unused")
    @Override
	public String getPropertyValueAsXML(String propertyName)
	{
    	return null;
	}

    final public void setProperties(HashMap<String, Object> map)
    {
        // putAll bypasses setPropertyValue, so nothing is traced and the tree is not marked
        // modified; keys already present are overwritten.
        mProperties.putAll(map);
    }


    /**
     * Sets value in properties hash
     * @param key
     * @param value
     */
    @Override
    public void setPropertyValue(String key, Object value)
    {
        // A null planning environment is tolerated here: the value is still stored, just without
        // tracing.
        if ( getPlanningEnvironment() != null )
        {
            XQETrace traceObj = getPlanningEnvironment().getTrace();
            if (traceObj != null)
            {
                boolean trace = traceObj.isEnable(256);
                if (trace)
                {
                    traceObj.beginElement("setPropertyValue", getId());
                    traceObj.attribute(STRING_PROPERTY_KEY, key);
                    // A null value is still stored, but only its key is traced.
                    if (value != null)
                    {
                        traceObj.attribute("value", value);
                    }
                    traceObj.endElement();
                }
          }
        }

        // Storing null keeps the key present, unlike removeProperty; getPropertyValue returns null
        // in both cases, but getProperties still lists the key.
        mProperties.put(key, value);
        setTreeHasBeenModified();
    }

    @Override
    public void dumpProperties(XQETrace trace)
    {
    	// Keys are sorted so attributes come out in a stable order whatever the hash order; keys b
    	// and a are written as a, then b.
    	Set<String> keySet = getProperties().keySet();
    	List<String> keysSortedList = new ArrayList<String>(keySet);
    	Collections.sort(keysSortedList);
    	for (String key : keysSortedList)
    	{
    		Object value = getPropertyValue(key);
    		// IXQEProperty values are skipped in this first pass because the second loop writes
    		// them as nested content after all of this element's attributes.
    		if (value instanceof IXQEProperty)
    		{
    			continue;
    		}
    		else if (value instanceof String[] && ((String[])value).length != 0)
    		{  
                // A non-empty String array is written in list form, so {x, y} becomes [x, y]; an
                // empty array falls through to the array's own toString.
                List<String> arrayValues = Arrays.asList((String[]) value);
    			trace.attribute(key, arrayValues.toString());
    		}
        	else if (value instanceof Set && ((Set)value).size() != 0 && ( ((Set)value).iterator().next() instanceof Comparable))
        	{
        		// A non-empty set whose first element is Comparable is sorted before writing, so
        		// set iteration order does not reach the trace; the other elements must be
        		// comparable with it, or Collections.sort throws ClassCastException.
        		Object[] array = ((Set<?>)value).toArray();
        		List arrayValues = Arrays.asList(array);
        		Collections.sort(arrayValues);
        		trace.attribute(key, arrayValues.toString());
        	}
    		else if (value != null)
    		{
				trace.attribute(key, value.toString());
			}
    		else
    		{
    			trace.attribute(key, STRING_NULL);
    		}
    	}
    	
        for (String key : keysSortedList)
        {
            Object value = getPropertyValue(key);
            // Nested property XML is written only when bit 0x40 of the trace level is set.
            if (value instanceof IXQEProperty && ((trace.getTraceLevel() & 0x40) != 0))
            {
                ((IXQEProperty)value).toXMLString(trace);
            }
        }        
        
    }
    private void createLineage()
    {
		// The LinkedHashSet keeps sources in the order they were added and drops repeats of the
		// same node.
		mLineage = new LinkedHashSet<IXQEQueryNode>();
    }
    
    /**
	 * Set to keep track of the source nodes of this node.
	 * @param lineage Source node that corresponds to this node.
	 */
    private void setLineage( IXQEQueryNode lineage )
    {
        // With tracking disabled the call returns before the null check, so a null source is
        // rejected only when tracking is on.
        if (!getPlanningEnvironment().getQueryLineageTrackingEnabled())
        {
            return;
        }
        
		if ( lineage == null )
		{
			String message = "Cannot set null lineage.";
			throw new RuntimeException( message);
		}
        
		if ( mLineage == null )
		{
			createLineage();
		}

		mLineage.add(lineage);
	}
    
    /**
	 * Set all of the specified nodes as the lineage of this node
	 * @param lineage Collection of source nodes to be added as
	 * lineage to this node
	 */
	@Override
	public void addLineage( Collection<IXQEQueryNode> lineage  )
	{
        // A null collection is ignored, unlike setLineage, which throws on a null node.
        if (lineage == null)
        {
            return;
        }
        
        if (!getPlanningEnvironment().getQueryLineageTrackingEnabled())
        {
            return;
        }
        
		if ( mLineage == null )
		{
			createLineage();
		}
		
		// The new sources are added to any existing lineage rather than replacing it.
		mLineage.addAll(lineage);
	}

    /**
     * @param target The IXQENode to copy the lineage to.
     */
    @Override
    protected void copyLineageToNode(IXQEQueryNode target)
    {
        Collection<IXQEQueryNode> lineage = getLineage();

        // The target merges these sources through its own addLineage, so the target's tracking
        // check applies and its existing lineage is kept.
        if (lineage != null && target != null)
        {
            target.addLineage(lineage);
        }
    }

    /**
	 * Set the specified node as the lineage for the subtree.
	 * @param lineage IXQENode set to be the lineage to the subtree.
	 */
    @Override
    protected void setSubTreeLineage( Collection<IXQEQueryNode> lineage )
    {
        // The walk stops at any node that already has lineage, so that node keeps its lineage and
        // its descendants are not visited; an empty but non-null set, as left by
        // deleteLineage(false), also counts as existing. With tracking off, addLineage does
        // nothing, but the walk still reaches every child.
        if (lineage != null && getLineage() == null)
        {
        	addLineage(lineage);
        	
            for (IXQEQueryNode node : getChildren())
            {
                XQEBaseQueryNode child = (XQEBaseQueryNode)node;
                child.setSubTreeLineage(lineage);
            }
        }
    }

    /**
	 * Delete node lineage.
	 */
	@Override
	public void deleteLineage(boolean deleteChildLineage)
	{
        if (!getPlanningEnvironment().getQueryLineageTrackingEnabled())
        {
            return;
        }
		// With false, this node's set is cleared but stays allocated and the children are
		// untouched; with true, the set becomes null and the same is repeated on every child, so
		// the whole subtree goes back to having no lineage set.
		if ( mLineage != null )
		{
			mLineage.clear();
			if (deleteChildLineage )
			{
				mLineage = null;
			}
		}
		if (deleteChildLineage )
		{
			int numberChildren = getNumberChildren();
			for (int i = 0; i < numberChildren; i++)
			{
				XQEBaseQueryNode child = (XQEBaseQueryNode)getChild(i);
				child.deleteLineage(deleteChildLineage);
			}
		}
	}
	
	/**
	 * Get to collection of lineage pointers.
	 * @return lineage The lineage pointers.
	 */
	@Override
	public Collection<IXQEQueryNode> getLineage()
	{
		// May be null when no lineage was ever added or after deleteLineage(true); the dump
		// methods here check for both null and empty.
		return mLineage;
	}

    /**
     * Duplicate the specified IXQEQueryNode's lineage tree
     * to this IXQEQueryNode and it's descendants
     * @param target Source node to duplicate lineage from
     */
    @Override
    public void initializeLineage(QTEQueryNode target)
    {
        // The QTEQueryNode argument is cast to IXQEQueryNode and handled by the overload below.
        initializeLineage((IXQEQueryNode) target);
    }
    
    /**
     * Duplicate the specified IXQEQueryNode's lineage tree
     * to this IXQEQueryNode and it's descendants
     * @param source Source IXQEQueryNode to duplicate lineage from
     */
	@Override
	public void initializeLineage(IXQEQueryNode source)
	{
        // With tracking on, this pairs this node with the given node, gives that node this node's
        // id, records it as this node's lineage, and recurses through the children at matching
        // indexes. Here sourceChildren holds this node's children and targetChildren holds the
        // given node's children. The given node must have at least as many children as this one,
        // or the index runs past the end of its array.
        if (!getPlanningEnvironment().getQueryLineageTrackingEnabled())
        {
            return;
        }
		//Set lineage
		source.setNodeId(getId());
		
		setLineage(source);
		
		//Read children nodes for source and target
        IXQEQueryNode[] sourceChildren = getChildren();
        IXQEQueryNode[] targetChildren = source.getChildren();
		
        //Recurse on each of the children pairs
		for( int i =0; i < sourceChildren.length; i++)
		{
			// Children are paired by position; for example this node's child 2 takes lineage from
			// the given node's child 2.
			sourceChildren[i].initializeLineage( targetChildren[i] );	
		}		
	}

	/**
	 * Dump this node's lineage pointer to the trace object.
	 * @param trace XQETrace object.
	 */
    protected void dumpNodeLineage(XQETrace trace)
    {
        // Unlike dumpLineage, this tolerates a missing planning environment.
        if ( getPlanningEnvironment() == null )
        {
            return;
        }
        if (!getPlanningEnvironment().getQueryLineageTrackingEnabled())
        {
            return;
        }
		Collection<IXQEQueryNode> lineage = getLineage();
        if ( lineage == null || lineage.size() == 0 )
		{
			return;
		}
        Iterator<IXQEQueryNode> iter = getLineage().iterator();
    	// Ids are joined with commas and no spaces; sources 3 and 7 give lineage="3,7".
    	StringBuilder buffer = new StringBuilder();
        while ( iter.hasNext() )
        {
            XQEBaseQueryNode node = (XQEBaseQueryNode)iter.next();
        	buffer.append(node.getId().toString());
        	if(iter.hasNext())
        	{
        		buffer.append(",");
        	}
        }
        trace.attribute("lineage", buffer.toString());
    }

    /**
	 * Dump the lineage pointers for the nodes in the subtree.
	 * @param trace Trace object.
	 */
    @Override
    public void dumpLineage(XQETrace trace)
    {
        if (!getPlanningEnvironment().getQueryLineageTrackingEnabled())
        {
            return;
        }
		Collection<IXQEQueryNode> lineage = getLineage();
        if ( lineage != null && lineage.size() > 0 )
        {
            // A node element is written only for nodes that have lineage, with one lineage child
            // per source id. It is closed before the children are visited, so the subtree comes
            // out as a flat list rather than nested.
            trace.beginElement("node", -1);

            trace.attribute("id", getId() );

            Iterator<IXQEQueryNode> iter = getLineage().iterator();

            while ( iter.hasNext() )
            {
                XQEBaseQueryNode node = (XQEBaseQueryNode)iter.next();

                trace.beginElement(STRING_LINEAGE, -1);
                trace.attribute("id", node.getId() );
                trace.endElement();
            }

            trace.endElement();
        }

        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; i++)
        {
            XQEBaseQueryNode child = (XQEBaseQueryNode)getChild(i);
            child.dumpLineage(trace);
        }
    }


	
    @Override
    public void setAsRootOfSubtree(String name, String subTreeType)
    {
        // A leaf delimiter of zero means none, and the three-argument form leaves the attribute
        // out for zero.
        setAsRootOfSubtree(name, subTreeType, 0);
    }

    /**
     * Sets this node to be the root node of the subtree
     * @param name Name.
     * @param subTreeType Subtree type.
     * @param leafNodeDelimiter Leaf node.
     */
    @Override
    public void setAsRootOfSubtree(String name, String subTreeType, int leafNodeDelimiter)
    {
        // Marking twice does nothing, so only the first call is traced and its name and type are
        // the ones recorded.
        if (mRootOfSubtree)
        {
            return;
        }
        XQETrace traceObj = getPlanningEnvironment().getTrace();

        // These level-taking trace calls receive 256 directly and leave the gating to the trace
        // object, whereas removeSubtreeDefinition checks isEnable itself.
        traceObj.beginElement(256, "markSubTree", getId());
        if (name != null)
        {
            traceObj.attribute(256, "name", name);
        }

        if (subTreeType != null)
        {
            traceObj.attribute(256, "subTreeType", subTreeType);
        }
        
        if (leafNodeDelimiter != 0)
        {
            traceObj.attribute(256, "leafNodeType", leafNodeDelimiter);
        }
        traceObj.endElement(256);
        mRootOfSubtree = true;
    }

    @Override
    public void removeSubtreeDefinition()
    {
        // Only a node that is currently marked traces the removal.
        if (!mRootOfSubtree)
        {
            return;
        }

        XQETrace traceObj = getPlanningEnvironment().getTrace();
        boolean trace = traceObj.isEnable(256);

        if (trace)
        {
            traceObj.beginElement("removeSubTree", getId());
            traceObj.endElement();
        }
        
        mRootOfSubtree = false;
    }
    
    @Override
    public boolean getIsRootOfSubtree()
    {
        return mRootOfSubtree;
    }
    
    
    @Override
    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode target)
    {
        super.copyContentTo(nodeFactory, target);
        
        // Entries go straight into the target's map, bypassing its setPropertyValue, so nothing is
        // traced per key; the tree is marked modified once, and only when there was something to
        // copy. The cast requires the target to be an XQEQueryNode.
        if ( ! mProperties.isEmpty() )
        {
            ((XQEQueryNode) target).mProperties.putAll(mProperties);
            ((XQEQueryNode) target).setTreeHasBeenModified();
        }
    }

    /**
     * Post process
     * @param map Mapping.
     */
    @Override
    public void resolveValueOfQueryNodeProperties(Map<IXQEQueryNode, IXQEQueryNode> map)
    {
        super.resolveValueOfQueryNodeProperties(map);
        
        // Replaces each property value that is a query node with its counterpart from the map;
        // nodes not in the map keep their old value. setValue is allowed during iteration because
        // the map's structure does not change.
        for (Map.Entry<String, Object> entry: mProperties.entrySet())
        {
            if (entry.getValue() instanceof IXQEQueryNode)
            {
                IXQEQueryNode newNode = map.get(entry.getValue());
                if (newNode != null)
                {
                    entry.setValue(newNode);
                }
            }
        }
    }

    @Override
    public void dump(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Without runtime specifics every element gets id -1, so node ids do not appear in the
        // output.
        Integer nodeID = -1;
        
        if (includeRuntimeSpecifics)
        {
            nodeID = getId();
        }
        
        trace.beginElement(getNodeTypeName(), nodeID);
        // Order inside the element: the lineage attribute, property attributes, nested properties,
        // extra info, then each child's dump nested inside this element.
        dumpNodeLineage(trace);

        dumpProperties(trace);
        dumpExtraInfo(trace, includeRuntimeSpecifics);
        
        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; i++)
        {
            IXQEQueryNode child = getChild(i);
            child.dump(trace, includeRuntimeSpecifics);
        }
        trace.endElement();
    }
    
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {        
        if (getProperties().size() > 0)
        {
            TreeMap<String, Object> omap = new TreeMap<String, Object>();
            
            // sort the map by key (i.e. name) so the output is deterministic
            omap.putAll(getProperties());
            
            Iterator<Map.Entry<String, Object>> iter =
                omap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Object> entry = iter.next();
                // Only values the context reports as simple become attributes;
                // persistElementProperties takes the non-null rest, so the two passes split the
                // properties between them.
                if (isSimpleType(ctx, entry.getValue()))
                {
                    persistAttributeProperty(ctx, entry.getKey(),
                        entry.getValue());
                }
            }
        }
    }
    
    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {        
        if (getProperties().size() > 0)
        {
            Iterator<Map.Entry<String, Object>> iter =
                getProperties().entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Object> entry = iter.next();
                // Nulls are skipped here. This pass follows the snapshot's hash order, not the
                // sorted order of the attribute pass.
                if ((entry.getValue() != null) &&
                    !isSimpleType(ctx, entry.getValue()))
                {
                    persistElementProperty(ctx, entry.getKey(),
                        entry.getValue());
                }
            }
        }
    }
    
    /**
     * Subclass can provide additional object type recognition
     * @param ctx persistence context
     * @param value the object used to identify type
     * @return true if the specified value is of simple type 
     */
    protected boolean isSimpleType(XQEPersistContext ctx, Object value)
    {
        // Delegates to the context; a subclass that treats more types as simple moves them from
        // elements to attributes.
        return ctx.isSimpleType(value);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx,
        Attribute att, Element inputNode)
    {
        Object value = ctx.attributeValue(att);
        // Restored values go through setPropertyValue, so each one is traced and marks the tree
        // modified.
        setPropertyValue(att.getName(), value);
    }
    
    /**
     * @param ctx the restoration context
     * @param node element of a property
     * @param inputNode
     */
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx,
        Element node, Element inputNode)
    {
        String pname = node.attributeValue("pname");
        // Elements without a pname attribute are ignored.
        if (pname != null)
        {
            Object value = ctx.elementValue(node);
            setPropertyValue(pname, value);
        }
    }
}
