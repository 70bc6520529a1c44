/*
 * Declares a view node with ordered axes added one at a time, a filter axis held apart from them,
 * and calculations added as arrays.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.cognos.aurora.api.model.ICalculation;

import java.util.List;

public interface IView extends IQueryNode {
	void addAxis( IAxisSpecification axisSpecification );

	List<IAxisSpecification> getAxes();
	
	void setFilterAxis( IAxisSpecification filterAxisSpecification );
    
    IAxisSpecification getFilterAxis();

	void addCalculations(ICalculation[] calculations);

    ICalculation[] getCalculations();
}
