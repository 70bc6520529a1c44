package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of IView.
 */
public class View extends QuerySpecAbstractNode implements IView {
    public static final String PROP_PHYSICAL_MODEL = "physicalModel"; //$NON-NLS-1$

	/**
	 * This method returns the Physical Model that this object is related too. It
	 * should always return a valid PhysicalModel. (The physical model holds the
	 * descriptions of the DataSources and DataItems in this model).
	 * 
	 * @return a reference to the Physical Model in this model.
	 */
	@Override
	public IPhysicalModel findPhysicalModel() {
        // The model is looked up once and then cached in the property, so later calls skip the
        // parent lookup; a null result from the parent is cached as null and looked up again on
        // the next call.
        Object obj = getPropertyValue(PROP_PHYSICAL_MODEL);
        IPhysicalModel pm = (IPhysicalModel)obj;
        if (null == pm) {
            pm = super.findPhysicalModel();
            setPropertyValue(PROP_PHYSICAL_MODEL, pm);
        }
        
        return pm;
	}
    
	public void addAxis(IAxisSpecification axisSpec) {
		addChild((QuerySpecAbstractNode) axisSpec);
	}

	@Override
	public List<IAxisSpecification> getAxes() {
		// node type 2: axis specification
		IXQEQueryNode[] nodes = getChildrenOfType(QueryNodeTypeEnum.AXISSPEC);

		// Returns a new list on each call, empty when the view has no axis children.
		List<IAxisSpecification> axes = new ArrayList<IAxisSpecification>();
		for (IXQEQueryNode aNode : nodes)
			axes.add((IAxisSpecification) aNode);

		return axes;
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.VIEWSPEC;
	}

	@Deprecated
	public void setFilterAxis(IAxisSpecification filterAxis) {//if there is a filter axis we will replace it.
		IAxisSpecification currentFilterAxis = getFilterAxis();

		if(currentFilterAxis!=null)
			((QuerySpecAbstractNode)currentFilterAxis).detach();
		
		((AxisSpecification)filterAxis).setFilterAxis();//make the filter axis type
		// The old filter axis is detached before the new one is added, so the new one ends up
		// last, where getFilterAxis looks for it.
		addAxis(filterAxis);
	}

	public IAxisSpecification getFilterAxis(){
		IXQEQueryNode[] nodes = getChildrenOfType(QueryNodeTypeEnum.AXISSPEC);

		if(nodes.length < 1)
			return null;
		
		// Only the last axis child is checked, so a filter axis is recognised only while it stays
		// the final axis added.
		IAxisSpecification lastNode = (IAxisSpecification) nodes[nodes.length-1];		

		if(lastNode.isFilterAxis())
			return lastNode;
		
		return null;
	}

	public void addCalculations(ICalculation[] calculations) {
		 // Each calculation is cast to QuerySpecAbstractNode, so a calculation of any other class
		 // fails with ClassCastException.
		 for (ICalculation calculation : calculations) 
			 addChild((QuerySpecAbstractNode) calculation);
	}

	@Override
	public ICalculation[] getCalculations() {
		// node type 2043: calculation
		IXQEQueryNode[] children = getChildrenOfType(QueryNodeTypeEnum.CALCULATION);
		
		// The returned array is newly built on each call; changing it does not change the
		// children.
		ICalculation[] calculations = new ICalculation[children.length];
		for(int i=0; i<children.length; i++)
			calculations[i] = (ICalculation)children[i];
		
		return calculations;
	}

}
