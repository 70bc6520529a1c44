/*
 * Describes one axis of a query spec as a node. Its children are axis actions and set
 * specifications. Its properties hold its position id, a list of model nodes mapped to columns, an
 * option map and a deprecated filter flag. The physical model is searched through the mapped nodes
 * before falling back to the inherited lookup. Options are kept in a map that is created on the
 * first setOption and never created by reads.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IAxisAction;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AxisSpecification extends QuerySpecAbstractNode implements IAxisSpecification  {

	public static final String PROPERTY_AXIS_ID = "axisId"; //$NON-NLS-1$

	public static final String PROPERTY_NODES="nodes"; //$NON-NLS-1$

	private static final String PROPERTY_OPTIONS = "options"; //$NON-NLS-1$

	/** @deprecated **/
	@Deprecated
	public static final String IS_FILTER_AXIS = "isFilterAxis"; //$NON-NLS-1$
	public AxisSpecification() {
	}

	@Override
	public IPhysicalModel findPhysicalModel() {
		// The node list may be null, in which case only the inherited lookup is used. Otherwise
		// the first mapped node that yields a model wins, in list order.
		List<AxisNodeMap> nm =getNodeList();

		if (null==nm) return super.findPhysicalModel();

		for(AxisNodeMap map: nm)
		{
			IPhysicalModel m=findPhysicalModel(map.getNode());
			if(null!=m)
				return m;
		}
		return super.findPhysicalModel();
	}
	public int getType() {
		return QueryNodeTypeEnum.AXISSPEC;
	}

	public void addAxisAction(IAxisAction axisAction) {
		addChild((QuerySpecAbstractNode)axisAction);
	}
	
	public void addSetSpecification(ISetSpecification setSpec) {
		addChild((QuerySpecAbstractNode)setSpec);
	}

	public List<IAxisAction> getAxisActions() {
		IXQEQueryNode[] nodes = getChildren();
		List<IAxisAction> actions = new ArrayList<IAxisAction>();
		for (IXQEQueryNode node : nodes) {
			// Only IAxisAction children are returned, in child order, and set specifications added
			// alongside them are left out.
			if( node instanceof IAxisAction)
				actions.add((IAxisAction)node);
		}
		return actions;
	}
		
	/**
	 * This method sets the id of the axis.  AxisSpecs are children of querySpecifications.  
	 * The axis id is used to determine the axis position.
	 * @param axisID
	 */
	public void setAxisSpecID(int axisID) {
		// The check runs only when assertions are enabled; otherwise a negative id is stored as
		// given.
		assert axisID >= 0;
		this.setPropertyValue(PROPERTY_AXIS_ID, axisID);		
	}
	
	public int getAxisSpecID() {
		// Call setAxisSpecID first: an unset property comes back null, and unboxing it throws
		// NullPointerException.
		return (Integer)this.getPropertyValue(PROPERTY_AXIS_ID);
	}

	public List<ISetSpecification> getSetSpecifications() {
		// Children are picked by the SETSPEC node type, so the cast relies on every such child
		// implementing ISetSpecification.
		IXQEQueryNode[] nodes = this.getChildrenOfTypeOrdered(QueryNodeTypeEnum.SETSPEC);
		List<ISetSpecification> setSpecifications = new ArrayList<ISetSpecification>(); 
		for (IXQEQueryNode node : nodes) {
			setSpecifications.add((ISetSpecification)node);
		}
		return setSpecifications;
	}
	
	/*
	 * INode can be an IHierarchy, IFact, or IAttribute.  IGNORE the 
	 * int value returned		
	 */
	@SuppressWarnings("unchecked")
	public List<AxisNodeMap> getNodeList(){
		
		return (List<AxisNodeMap>) getPropertyValue(PROPERTY_NODES);
	}

		
	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}
	

	/**
	 * This method determines whether this axis is to function as a filter, and should be used
	 * to add predicate conditions to the filter axis.
	 */
	@Deprecated
	public boolean isFilterAxis(){
		Boolean b = (Boolean) this.getPropertyValue(IS_FILTER_AXIS);
		// An axis never marked by setFilterAxis reads as not a filter.
		if (b == null) return false;
		return b;
	}
		
	@Deprecated
	protected void setFilterAxis() {
		this.setPropertyValue(IS_FILTER_AXIS, Boolean.TRUE);
	}


		
	@Override
	public void setOption(AxisOption option, Object value) {
		Map<AxisOption, Object> optionMap = getOptionMap(true);
		optionMap.put(option, value);
	}

	@Override
	public Object getOption(AxisOption option) {
		Map<AxisOption, Object> optionMap = getOptionMap(false);
		// Reads never create the map, so getOption on an axis with no options returns null and
		// leaves the node unchanged.
		if (optionMap == null) {
			return null;
		}
		return optionMap.get(option);
	}
	
	private Map<AxisOption, Object> getOptionMap(boolean create) {
		@SuppressWarnings("unchecked")
		Map<AxisOption, Object> optionMap = (Map<AxisOption, Object>) this.getPropertyValue(PROPERTY_OPTIONS);
		if (optionMap == null && create) {
			optionMap = new HashMap<AxisOption, Object>();
			setPropertyValue(PROPERTY_OPTIONS, optionMap);
		}
		return optionMap;
	}
	
}
