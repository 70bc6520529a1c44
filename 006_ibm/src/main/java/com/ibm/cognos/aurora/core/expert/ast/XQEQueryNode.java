package com.ibm.cognos.aurora.core.expert.ast;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of IXQEQueryNode
 */

public abstract class XQEQueryNode extends XQEBaseQueryNode {

	// Cache properties list in a hash table here:
	protected Map<String,Object> mProperties = new HashMap<String,Object>();

	// Lineage is list of QueryNodes that process in a query.
	private ArrayList<IXQEQueryNode> mLineage;

	// MessageKey attribute "key".
	private static final String STRING_PROPERTY_KEY = "key";
	private static final String STRING_LINEAGE = "lineage";

	/**
	 * True when this node is marked as the root of a subtree.
	 */
	protected boolean mRootOfSubtree;

	/**
	 * Lineage Targets are the nodes that the lineage of this node flows to.
	 * 
	 * They are consumed and cleared in cleanUpNode.
	 */
	private ArrayList<IXQEQueryNode> mLineageTargets;	
	
	/**
	 * Only instantiated by derived subclasses.
	 */
	protected XQEQueryNode() {
		// Nothing.
	}

	// Methods - Properties
	public void copyPropertiesTo( XQEQueryNode xqeQueryNode) {

		// Entries go through the target's setPropertyValue, so each copied key is traced and marks
		// the target's tree as modified; the values themselves are shared, not cloned.
		for(Map.Entry<String, Object> entry : mProperties.entrySet()) {

			// Set the properties on the copy:
			xqeQueryNode.setPropertyValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Returns a copy of the property map.
	 */
	@Override
	public final Map<String,Object> getProperties() {

		// A fresh map is returned so callers can change it without touching this node's
		// properties; the values are still the same objects.
		Map<String,Object> map = new HashMap<String,Object>();

		for(Map.Entry<String,Object> entry :mProperties.entrySet()) {

			// Populate the copy, with property keys/values.
			map.put(entry.getKey(),entry.getValue());
		}
		return map;
	}

	@Override
	public Object getPropertyValue(String key) {

		return mProperties.get(key);
	}

	/**
	 * Allows removal of property(s) from a node.
	 */
	@Override
	public final void removeProperty(String key) {

		// Put trace.
		XQETrace traceObj = getPlanningEnvironment().getTrace();

		if(traceObj != null) {

			boolean trace = traceObj.isEnable(256);

			if(trace) {
				traceObj.beginElement("removeProperty", getId());
				traceObj.attribute(STRING_PROPERTY_KEY, key);
				traceObj.endElement();
			}
		}

		// Removing a key that is absent still traces and still marks the tree as modified.
		mProperties.remove(key);

		// Mark tree has been modified.
		setTreeHasBeenModified();
	}

	// Specialized property data getters:

	@Override
	public final Boolean getBooleanPropertyValue(String key) {

		Object value = mProperties.get(key);

		// A value stored under the key with another type gives null here, the same as a missing
		// key; an Integer 1 is not read as a Boolean.
		if(value instanceof Boolean) {

			return (Boolean)value;
		}
		else {
			return null;
		}
	}

	public final Boolean getBooleanPropertyValue(String key, Boolean defaultValue) {

		Object value = mProperties.get(key);

		if(value instanceof Boolean) {

			return (Boolean)value;
		}
		else {

			// The default is also returned when the key maps to null or to a non-Boolean value.
			return defaultValue;
		}
	}

	@Override
	public final Integer getIntegerPropertyValue(String key) {

		Object value = mProperties.get(key);

		// No widening or parsing: a Long, or a String "5" captured from XML, gives null.
		if(value instanceof Integer) {

			return (Integer)value;
		}
		else {

			return null;
		}
	}

	@Override
	public final Float getFloatPropertyValue(String key) {

		Object value = mProperties.get(key);

		if(value instanceof Float) {

			return (Float)value;
		}
		else {

			return null;
		}
	}

	@Override
	public final Double getDoublePropertyValue(String key) {

		Object value = mProperties.get(key);

		if(value instanceof Double) {

			return (Double)value;
		}
		else {

			return null;
		}
	}

	@Override
	public String getPropertyValueAsXML(String propertyName) {

		return null;
	}

	public final void setProperties(HashMap<String,Object> map ) {

		// Bypasses setPropertyValue, so these puts are neither traced nor flag the tree as
		// modified.
		mProperties.putAll(map);	
	}

	@Override
	public void setPropertyValue(String key, Object value) {

		// Put trace.
		// The planning environment can be null here.
		if(getPlanningEnvironment() != null) {

			XQETrace traceObj = getPlanningEnvironment().getTrace();

			if(traceObj != null) {

				boolean trace = traceObj.isEnable(256);

				if(trace) {
					traceObj.beginElement("setPropertyValue", getId());
					traceObj.attribute(STRING_PROPERTY_KEY, key);
					// A null value is stored, but only the key is traced.
					if(value != null) {
						traceObj.attribute("value", value);
					}
					traceObj.endElement();
				}
			}
		}

		// Putting null keeps the key present; getPropertyValue then returns null just as for a
		// missing key.
		mProperties.put(key,value);

		// Mark tree has been modified.
		setTreeHasBeenModified();
	}

	/**
	 * Dump node specific data
	 */
	@Override
	public void dumpProperties(XQETrace trace) {
		
		Iterator<String> keys = getProperties().keySet().iterator();

		while(keys.hasNext()) {

			String key = keys.next();

			// Skip XML properties since they can't be converted to a plain string.
			// XML properties are exported via XML strings.
			Object value = getPropertyValue(key);

			// IXQEProperty values are skipped in this pass so all plain attributes are written
			// before any nested XML from the second pass.
			if(value instanceof IXQEProperty)
			{
				// Dumped as XML below.
			}
			else if(value instanceof java.lang.String[]) {
				List<String> arrayValues = Arrays.asList((String[])value);
				trace.attribute(key, arrayValues.toString());
			}
			else if(value instanceof INode[]) {
				List<INode> arrayValues = Arrays.asList((INode[])value);
				trace.attribute(key, arrayValues.toString());
			}
			else if(value instanceof IMember[]) {
				List<IMember> arrayValues = Arrays.asList((IMember[])value);
				trace.attribute(key, arrayValues.toString());
			}
			else if(value instanceof IAttribute[]) {
				List<IAttribute> arrayValues = Arrays.asList((IAttribute[])value);
				trace.attribute(key, arrayValues.toString());
			}			
			else if(value != null) {
				trace.attribute(key, value.toString());
			}
			else {
				trace.attribute(key, "null");
			}
		}

		// XML property dumps.
		keys = getProperties().keySet().iterator();

		while(keys.hasNext()) {

			String key = keys.next();

			Object value = getPropertyValue(key);

			// XML dump is verbose.
			if(value instanceof IXQEProperty
					&&(trace.getTraceLevel() & 0x40) != 0) {

				// Try to do XML dump.
				IXQEProperty property =(IXQEProperty)value;

				property.toXMLString(trace);
			}	
		}
	}

	/**
	 * Capture contents.
	 */
	@SuppressWarnings("unchecked")
	public void capture(PlanningEnvironment env,
			org.dom4j.Element inputNode) {

		XQENodeFactory factory = env.getNodeFactory();

		// 1) Copy basic attributes.

		int size = inputNode.attributeCount();

		for(int i = 0; i <size; i++) {

			org.dom4j.Attribute att = inputNode.attribute(i);

			String attname = att.getName();

			// All dom4j attribute values are stored as Strings, so the typed getters return null
			// for them.
			setPropertyValue(attname, att.getValue());
		}

		// 2) Rescursively expand children.
		// Scan children for tags. Leave text alone.

		java.util.List<org.dom4j.Element> children = inputNode.elements();

		size = children.size();

		for(int i = 0; i <size; i++) {

			org.dom4j.Element child = children.get(i);

			String childname = child.getName();

			// Each child element name must map to a node type known to the factory; an unknown
			// name aborts capture with the name as the message, leaving earlier children already
			// attached.
			IXQEQueryNode node = factory.createNode(childname);

			if(node == null) {
				throw new RuntimeException(childname);
			}
			// The child is attached before it captures its own content, so a failure deep in the
			// tree leaves a partly built tree.
			addChild(node);

			// Recursive structure..
			// create child and then capture into it recursively.
			XQEQueryNode myNode =(XQEQueryNode)node;

			myNode.capture(env, child);
		}
	}

	// ----------------------------------------------------------------
	//
	// Lineage system. "Lineage" is provenance of where a node came from.
	//
	// ----------------------------------------------------------------

	@Override
	public void setLineage(IXQEQueryNode lineage) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		if(lineage == null) {
			return;
		}

		if(mLineage == null) {

			// Dynamic sizing.
			mLineage = new ArrayList<IXQEQueryNode>();
		}
		else {
			// This single-node form replaces any existing lineage, while the array and list forms
			// append to it.
			mLineage.clear();
		}
		mLineage.add(lineage);
	}

	/**
	 * Appends the given nodes to the lineage.
	 */
	@Override
	public void setLineage(IXQEQueryNode[] lineage) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		if(lineage == null) {
			return;
		}

		if(mLineage == null) {

			// Dynamic sizing.
			mLineage = new ArrayList<IXQEQueryNode>();
		}

		for(int i = 0; i <lineage.length; i++) {

			// Null entries in the array are appended as given.
			mLineage.add(lineage[i]);
		}
	}

	@Override
	public void setLineage(ArrayList<IXQEQueryNode> lineage) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		if(lineage == null) {
			return;
		}

		if(mLineage == null) {

			// Dynamic sizing.
			mLineage = new ArrayList<IXQEQueryNode>();
		}

		int size = lineage.size();

		for(int i = 0; i <size; i++) {

			mLineage.add(lineage.get(i));
		}
	}

	@Override
	protected void transferLineageToNode(IXQEQueryNode target) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		// Copy first and then clear this node's list; the reverse order would hand an empty list
		// to the target.
		addLineageToNode(target);

		// Remove the old lineage from this node.
		deleteLineage(false);
	}

	@Override
	protected void copyLineageToNode(IXQEQueryNode target) {

		PlanningEnvironment env = getPlanningEnvironment();
		// Only this path and setPropertyValue tolerate a null planning environment; the other
		// lineage methods dereference it directly.
		if (env == null || env.getQueryLineageTrackingEnabled() == false){
			return;
		}
		addLineageToNode(target);
	}	   

	@Override
	protected void transferLineageToNode(
			IXQEQueryNode target, boolean autoCleanup)  {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		// Push lineage down tree
		IXQEQueryNode[] children = getChildren();
		// Children always pass true, so every descendant's lineage goes to the target, while this
		// node's own lineage is added only when autoCleanup is set; it is cleared either way.
		for(int i = 0; i <children.length; i++)     {

			((XQEBaseQueryNode)children[i]).transferLineageToNode(target, true);
		}

		// Now transfer my own lineage, if requested.
		if(autoCleanup) {
			addLineageToNode(target);
		}

		// Remove the old lineage from this node.
		deleteLineage(false);
	}

	private void addLineageToNode(IXQEQueryNode target) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		if(target != null) {

			// Transfer lineage from this node:
			((XQEBaseQueryNode)target).setLineage(getLineage());
		}
	}

	@Override
	public void deleteLineage(boolean deleteChildLineage) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		if(mLineage != null) {

			mLineage.clear();

			if(deleteChildLineage) {
				// With deleteChildLineage the list is also dropped to null; otherwise an empty
				// list is kept for reuse.
				mLineage = null;
			}
		}

		if(deleteChildLineage) {

			int numberChildren = getNumberChildren();

			for(int i = 0; i <numberChildren; i++) {

				// Recurse down.
				((XQEBaseQueryNode)getChild(i)).deleteLineage(deleteChildLineage);
			}
		}
	}

	@Override
	public ArrayList<IXQEQueryNode> getLineage() {

		return mLineage;
	}

	/**
	 * Sets each node of the target tree, which has the shape of this tree, as the
	 * lineage of the matching node here, and gives it the same node id.
	 */
	@Override
	public void initializeLineage(IXQEQueryNode target) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		// Target is a skeleton of this tree, so nodes match one to one.
		target.setNodeId(this.getId());
		this.setLineage(target);
		
		IXQEQueryNode[] sourceChildren = getChildren();
		IXQEQueryNode[] targetChildren = target.getChildren();

		// Assumes the target has at least as many children as this node; fewer throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i <sourceChildren.length; i++) {

			// Lineage template is getting filled top down.
			sourceChildren[i].initializeLineage(targetChildren[i]);
		}
	}

	// Debugging dump.

	private void dumpNodeLineage(XQETrace trace) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		List<IXQEQueryNode> lineage = getLineage();

		if(lineage == null || lineage.size() == 0) {
			return;
		}

		Iterator<IXQEQueryNode> it = getLineage().iterator();

		StringBuilder buffer = new StringBuilder();

		while(it.hasNext()) {

			XQEBaseQueryNode node =(XQEBaseQueryNode)it.next();

			buffer.append(node.getId().toString());

			if(it.hasNext()) {
				buffer.append(",");
			}
		}
		trace.attribute(STRING_LINEAGE, buffer.toString());
	}

	/**
	 * Dump lineage info for debugging. Only nodes with lineage are written, so the
	 * output does not mirror the tree structure.
	 */
	@Override
	public void dumpLineage(XQETrace trace) {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		ArrayList<IXQEQueryNode> lineage = getLineage();

		if(lineage != null && lineage.size() > 0) {

			trace.beginElement("node", -1);

			trace.attribute("id", getId());

			Iterator<IXQEQueryNode> it = getLineage().iterator();

			while(it.hasNext()) {

				XQEBaseQueryNode node =(XQEBaseQueryNode)it.next();

				trace.beginElement(STRING_LINEAGE, -1);
				trace.attribute("id", node.getId());
				trace.endElement();	// Lineage
			}

			trace.endElement();	// Node
		}

		// Dump children.
		int numberChildren = getNumberChildren();

		for(int i = 0; i <numberChildren; i++) {

			((XQEBaseQueryNode)getChild(i)).dumpLineage(trace);
		}
	}

	/**
	 * Mark this node as the root of a sub tree.
	 */
	@Override
	public void setAsRootOfSubtree(String name, String subTreeType) {
		setAsRootOfSubtree( name, subTreeType, 0);
	}

	/**
	 * Mark this node as the root of a sub tree.
	 */
	@Override
	public void setAsRootOfSubtree(String name, String subTreeType, int leafNodeDelimiter) {

		// Marking is idempotent; a second call with different arguments writes no trace and
		// changes nothing.
		if(mRootOfSubtree) {

			// Already marked as a root.
			return;
		}

		// Trace log the mark.
		XQETrace traceObj = getPlanningEnvironment().getTrace();

		// Unlike the other trace uses, the trace object is not null-checked here.
		traceObj.beginElement( 256, "markSubTree", getId());

		if(name != null) {
			traceObj.attribute(256, "name", name);
		}

		if(subTreeType != null) {
			traceObj.attribute( 256, "subTreeType", subTreeType);
		}

		if(leafNodeDelimiter != 0) {
			traceObj.attribute( 256, "leafNodeType", leafNodeDelimiter);
		}

		traceObj.endElement( 256);

		mRootOfSubtree = true;
	}

	@Override
	public void removeSubtreeDefinition() {

		if(mRootOfSubtree == false) {

			// Then was never marked...
			return;
		}

		// Trace dump.
		XQETrace traceObj = getPlanningEnvironment().getTrace();
		boolean trace =(traceObj.isEnable(256) == true);

		if(trace) {
			traceObj.beginElement("removeSubTree", getId());
			traceObj.endElement();
		}

		mRootOfSubtree = false;
	}

	@Override
	public boolean getIsRootOfSubtree() {

		return mRootOfSubtree;
	}
	
	@Override
	public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node)
	{
		super.copyContentTo(nodeFactory, node);
		
		// Set the values of the properties
		Map<String,Object> map = getProperties();
		Iterator<String> keys = map.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			Object value = getPropertyValue(key); 
			node.setPropertyValue(key, value);
		}
	}
	
	@Override
	public void resolveValueOfQueryNodeProperties(Map<IXQEQueryNode, IXQEQueryNode> idMap)
	{
		super.resolveValueOfQueryNodeProperties(idMap);
		// Property values that point at nodes of the old tree are remapped through idMap to their
		// copies; nodes missing from the map are left as they were.
		for(Iterator<Map.Entry<String, Object>> iterator = mProperties.entrySet().iterator(); iterator.hasNext(); )
		{
			Map.Entry<String, Object> entry = iterator.next();
			if(entry.getValue() instanceof IXQEQueryNode)
			{
				IXQEQueryNode newNode = idMap.get(entry.getValue());
				if(newNode != null)
				{
					// Replacing a value through the entry is allowed during iteration since the
					// key set does not change.
					entry.setValue(newNode);
				}
			}
		}
	
	}

	/**
	 * Master 'worker' dump. This is the 'production' dump.
	 */
	@Override
	public void dump(XQETrace trace, boolean includeNodeID) {

		Integer nodeID = -1;
		if(includeNodeID) {

			nodeID = getId();
		}

		// Before output, get my name.
		trace.beginElement(getNodeTypeName(), nodeID);

		// Output properties.
		dumpProperties(trace);

		// Dump specialized node aspects.
		dumpExtraInfo(trace);

		// Now dump lineage stuff after options.

		dumpNodeLineage(trace);

		// Dump children.
		int numberChildren = getNumberChildren();

		for(int i = 0; i <numberChildren; i++) {

			// The child nodes will be viewed recursively.
			IXQEQueryNode child = getChild(i);

			child.dump(trace, includeNodeID);
		}
		trace.endElement();
	}

	/**
	 * Add a target for this node and all of its descendants.
	 * <p>
	 * Lineage Targets are the nodes that the lineage of a node flows to.
	 * They are consumed and cleared in cleanUpNode.
	 */
	@Override
	protected void addLineageTarget(IXQEQueryNode node, boolean includeChildren) {
		
		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		// includeChildren is passed down unchanged but never tested, so every descendant always
		// gets the same target.
		if(mLineageTargets == null) {
			mLineageTargets = new ArrayList<IXQEQueryNode>();
		}

		mLineageTargets.add(node);
		
		// Children get the same target.
		int numberChildren =  getNumberChildren();

		for(int i = 0; i < numberChildren; i++)	{

			XQEBaseQueryNode child =(XQEBaseQueryNode)getChild(i);

			if(child != null) {

				child.addLineageTarget(node, includeChildren);
			}
		}
	}

	@Override
	protected ArrayList<IXQEQueryNode> getLineageTargets() {

		return mLineageTargets;
	}
	
	@Override
	public void cleanUpNode() {
		
		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}
		
		// Nothing is cleaned up, including the superclass, when lineage tracking is off.
		super.cleanUpNode();

		/*
		 * Clean up node. This is where the lineage forwarding to the targets occurs.
		 */
		/* Lineage handling. */
		if(getLineageTargets() != null) {

			Iterator<IXQEQueryNode> it = getLineageTargets().iterator();

			while(it.hasNext()) {

				// Each target gets a copy of this node's lineage; the list is cleared once all
				// targets have it.
				copyLineageToNode(it.next());
			}
			deleteLineage(false);
			clearListOfLineageTargets();
		}
	}

	private void clearListOfLineageTargets() {

		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}

		mLineageTargets.clear();
	}

	@Override
	protected void establishLineageTransferForExtractedNode(IXQEQueryNode targetNode) {
		
		if(getPlanningEnvironment().getQueryLineageTrackingEnabled() == false) {
			return;
		}
		// Standard lineage target.
		int numberChildren = getNumberChildren();
		if(numberChildren == 0) {
			return;
		}

		for(int i = 0; i < numberChildren; i++) {
			((XQEBaseQueryNode)targetNode).addLineageTarget(getChild(i), true);
		}
	}

	@Override
	public boolean validateChildCategories() {

		// The cached result is reused until the node changes; the flag is reset before validation,
		// so a later change marks it again.
		if(!isNodeChanged()){
			return hasValidChildren();
		}
		setNodeChanged(false);
		boolean result = false;
		
		int numberOfChildren = getNumberChildren();
		// Make sure I have the # of children.
		if(numberOfChildren >= getMinimumNumberChildren()) {
			// I checked out as having the minimum required number of children.
			result = true;

			for(int i = 0; i <numberOfChildren; i++) {
				IXQEQueryNode child = getChild(i);

				if(!child.isOfCategories(getRequiredCategoriesForChildAtIndex(i))) {
					// Found an invalid child.
					result = false;
					break;
				}
			}
		}
		setHasValidChildren(result);
		
		// A return of false, means 'invalid'.
		return result;
	}

	/**
	 * Valid Descendants means I have successfully validated my immediate children and all their
	 * descendants.
	 * <p>
	 * The base implementation validates immediate children, then validates DESCENDANTS.
	 */
	public boolean validateDescendantCategories() {

		if(getInvalidDescendantNode() == null) {

			// No invalid nodes found. So we should return true for
			// a 'valid' node config.
			return true;
		}
		else {

			// Found an invalid node.
			return false;
		}
	}

	/**
	 * Return the first invalid node in the set of descendants.
	 * 
	 * @returns ==null means, all nodes were valid, including current node,
	 * !=null means invalid node.
	 */

	public IXQEQueryNode getInvalidDescendantNode() {

		int numberChildren = getNumberChildren();

		// Make sure this node has enough immediate children first.
		if(numberChildren < getMinimumNumberChildren()) {

			// I have insufficient children.
			return this;
		}

		for(int i = 0; i <numberChildren; i++) {
			IXQEQueryNode child = getChild(i);

			// Check each immediate child against the categories required at its index.
			if(!child.isOfCategories(getRequiredCategoriesForChildAtIndex(i))) {

				return child;
			}
		}

		// All immediate children are valid, so check their descendants.
		for(int i = 0; i <numberChildren; i++) {

			// Assumes every child is an XQEQueryNode; any other IXQEQueryNode type throws
			// ClassCastException.
			IXQEQueryNode invalidChild =((XQEQueryNode)getChild(i)).getInvalidDescendantNode();

			if(invalidChild != null) {
				return invalidChild;
			}
		}

		return null;
	}

}
