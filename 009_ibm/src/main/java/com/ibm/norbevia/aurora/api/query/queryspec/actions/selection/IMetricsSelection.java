package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/** This interface is depricated. 
 * 
 * This interface represents a metrics selection in a query specification axis
 * node.
 */
@Deprecated
public interface IMetricsSelection extends ISelectionAction{
	
	/** This method is depricated. Instead you
	* 	may use setMetrics(IMetric[] metrics) on QuerySpecificationBuilder.
	* 
	* @return the metrics belonging to this selection. 
	*/
	public INode[] getMetrics();
	
	/** This method is depricated. Instead you
	 *   may use setMetrics(IMetric[] metrics) on QuerySpecificationBuilder.
	 * 
	 * @param metrics - metrics that will belong to this selection
	 */
	public void setMetrics(INode[] metrics);

}
