/*
 * Builds OLAP edge elements (rows, row cycles, columns and context columns) from a numeric type
 * code or a type name. Each new element gets the next ID from this factory's own generator and is
 * then recorded in this factory's index under that ID. A name request is first resolved to a type
 * code through EdgeElementTypeEnum's name map and then goes through the same type-code switch. An
 * unknown code or name yields null and leaves the generator and index untouched. The factory also
 * carries an ActionFactory that callers can read or replace.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPEdgeElement;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;

public class EdgeElementFactory {

	private final XQEIDGenerator idGenerator = new XQEIDGenerator();

	private final EdgeElementIndex edgeElementIndex =  new EdgeElementIndex();
		
	private ActionFactory actionFactory = null;

	public EdgeElementFactory(){
		actionFactory = new ActionFactory();
	}
	
	public final AbstractOLAPEdgeElement createEdgeElementByType(int type){
		AbstractOLAPEdgeElement edgeElement = getEdgeElementByType(type);
		if (edgeElement!= null) {
			// The ID has to be set before addElement, because the index keys the element by
			// getId() at the moment it is inserted.
			edgeElement.setId(idGenerator.getNextID());
			edgeElementIndex.addElement(edgeElement);
		}
		return edgeElement;
	}
	
	public final AbstractOLAPEdgeElement createEdgeElementByName(String name){
		AbstractOLAPEdgeElement edgeElement = getEdgeElementByName(name);
		if (edgeElement!= null) {
			edgeElement.setId(idGenerator.getNextID());
			edgeElementIndex.addElement(edgeElement);
		}
		return edgeElement;
	}
		
	private XQEIDGenerator getIdGenerator(){
		return idGenerator;
	}
	
	private AbstractOLAPEdgeElement getEdgeElementByID(Integer edgeElementId){
		return edgeElementIndex.getElementByID(edgeElementId);
	}

	private static AbstractOLAPEdgeElement getEdgeElementByName(String name){
		if (name ==  null)
    		return null;
    	
    	// The map lookup is exact and case-sensitive, so "olaprow" finds no entry and the method
    	// returns null.
    	Integer type = EdgeElementTypeEnum.NAME_TO_TYPE_MAP.get(name);
    	if (type == null)
    		return null;
    	
    	return getEdgeElementByType(type);
	}
	
	private static AbstractOLAPEdgeElement getEdgeElementByType(int type){
		AbstractOLAPEdgeElement edgeElement = null;

        switch (type) {
	        case EdgeElementTypeEnum.OLAPROW:      edgeElement = new OLAPRow(); 			break;
	        case EdgeElementTypeEnum.OLAPROWCYCLE:      edgeElement = new OLAPRowCycle(); 		break;
	        case EdgeElementTypeEnum.OLAPCOLUMN:      edgeElement = new OLAPColumn(); 			break;
	        case EdgeElementTypeEnum.OLAPCONTEXTCOLUMN:      edgeElement = new OLAPContextColumn(); 	break;
	        // Any code outside 0 to 3 ends here and produces no element.
	        default:        edgeElement = null; 				break;
        }
		return edgeElement;
	}

	public ActionFactory getActionFactory(){
		return actionFactory;
	}
	
	public void setActionFactory(ActionFactory anActionFactory){
		actionFactory = anActionFactory;
	}
}
