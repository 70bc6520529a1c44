/*
 * An edge-mapping action that copies a fact cell's value into the context member of an OLAP
 * context column and records it as a group-body measure value. capture and validate do nothing, so
 * the action reads no configuration. dump writes only an empty element named after the action, and
 * copying goes through the factory by type. createContextValue finds the context column two parent
 * rows up and computes a cell ordinal from the iterator's source tuple and axis sizes. It then
 * fetches the cell through getCell, which moves forward through the iterator's cell stream and
 * keeps its position on the iterator between calls.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * This action is only used with olap contexts in edge mapping. It adds the fact cell value to context value of
 * groupbody measures
 */
public class AddGroupbodyMeasureValue extends AbstractAction {

	/**
	 * default constructor.
	 */
	public AddGroupbodyMeasureValue() {
	}

	// Internal

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#getName()
     */
    @Override
    public String getName() {
        return ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#getType()
     */
    @Override
    public int getType() {
        return ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE;
    }

    // Capture
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#capture(com.norbevia
	 * .xqe.query.engine.PlanningEnvironment, org.dom4j.Element, int)
	 */
    @Override
	public void capture(PlanningEnvironment penv, Element actionNode, int columnOrdinal) {
    }

    // Main

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#dump(com.norbevia.xqe.trace.XQETrace)
     */
    @Override
    public void dump(XQETrace trace) {
        // validate is a no-op here, so dump never throws the base class's invalid-call error.
        validate();
        trace.beginElement(getName(), -1);
        trace.endElement();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#validate()
     */
    @Override
    public void validate() {
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#getPrecedence()
     */
    @Override
    public int getPrecedence() {
        // Replaces the base class's precedence of -1 with PRECEDENCE_4.
        return ActionTypeEnum.PRECEDENCE_4;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#copy(com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory)
     */
    @Override
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory) {
        AddGroupbodyMeasureValue newAction;

        // The base copy calls validate and then asks the factory for a new instance of getType().
        // The cast holds because the factory maps ADD_GROUPBODY_MEASURE_VALUE_TYPE to this class.
        // targetUniqueName is not set on the new instance.
        newAction = (AddGroupbodyMeasureValue) super.copy(edgeElementFactory);

        return newAction;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.AbstractAction#exactCopy(com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory)
     */
    @Override
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory) {
        // Gives the same result as copy.
        IEdgeElementMappingAction copyInstance = this.copy(edgeElementFactory);
        return copyInstance;
    }

    public void createContextValue(OLAPColumn fromColumn) {
        XOLAPEdgeMapping.OLAPEdgeMappingIterator mappingIterator = fromColumn.getIterator();
        // The context column is the first column of fromColumn's grandparent row. If that first
        // column is of another type, the cast throws ClassCastException.
        OLAPContextColumn contextColumn = (OLAPContextColumn) fromColumn.getParentRow().getParentRow().getFirstColumn();

        if (contextColumn == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "contextColumn == null");
        }

        // A null member, or a null column or rowset, is an internal error and throws instead of
        // being skipped.
        ContextMember contextMember = contextColumn.createContextMember();

        if (contextMember == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "contextMember == null");
        }

        RSAPIEdgeRowset rowset = fromColumn.getRowset();

        if (rowset == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "rowset not found");
        }

        // get cell value data

        long cellOrdinal = 1;
        // A negative source coordinate skips the multiplication below and leaves cellOrdinal at 1.
        long tupleOrdinal = mappingIterator.getSourceCoordinate();

        if (tupleOrdinal >= 0) {

            // Multiplies the sizes of all axes below this edge. For example, edge number 2 with
            // axis sizes [4, 3] gives 1*3*4 = 12, and tuple ordinal 5 then gives cell ordinal 60.
            // For edge number 0 the loop does not run, so cellOrdinal equals tupleOrdinal.
            for (int i = mappingIterator.getEdgeNumber() - 1; i >= 0; i--) {
                cellOrdinal *= mappingIterator.getAxisSizes()[i];
            }

            cellOrdinal *= tupleOrdinal;
        }

        ICell aCell = getCell(mappingIterator, cellOrdinal);

        if (aCell == null) {
            // With no cell at that ordinal, nothing is added, although createContextMember has
            // already been called above.
            return;
        }

        // Wraps the result of the value's copy() rather than the cell's value itself. The value
        // gets its item index, rowset and edge ordinal before it is attached to the member.
        ContextValue aContextValue = new ContextValue((IValue) aCell.getValue().copy());

        aContextValue.setDataItemIndex(fromColumn.getDataItemIndex());
        aContextValue.setRowset(rowset);
        aContextValue.setEdgeOrdinal(rowset.getEdge().getOrdinal());
        contextMember.addValueOfGroupBodyMeasure(aContextValue);
    }

    private ICell getCell(XOLAPEdgeMapping.OLAPEdgeMappingIterator mappingIterator, long cellOrdinal) {
        // Cells are assumed to arrive in ordinal order, so cells are read
        // until one at or past the wanted ordinal is found. The last cell
        // read is kept in the iterator for the next lookup.
        XCellIterator cellIterator = mappingIterator.getSourceCellIterator();

        // The cell read on the previous lookup is reused because the iterator only moves forward.
        // A cell that was past the earlier ordinal may be the one wanted now.
        ICell cellCache = mappingIterator.getCachedCell();

        // A cell is pulled before comparing only when nothing is cached yet, which is the first
        // lookup.
        if (cellCache == null && cellIterator.hasNext()) {
            cellCache = cellIterator.next();
        }
        // For example, with cached ordinal 8 and wanted ordinal 12, cells are pulled until one has
        // ordinal 12 or more. If the stream ends first, the cache becomes null.
        while (cellCache != null && cellCache.getOrdinal() < cellOrdinal) {
            if (cellIterator.hasNext()) {
                cellCache = cellIterator.next();
            }
            else {
                cellCache = null;
            }
        }
        // Saved even when null. Once the stream is exhausted, every later lookup also returns
        // null.
        mappingIterator.setCachedCell(cellCache);

        if (cellCache == null) {
            return null;
        }

        if (cellCache.getOrdinal() == cellOrdinal) {
            return cellCache;
        }

        // The cached cell is past the wanted ordinal, so this ordinal has no cell. The cached cell
        // is kept for a later, higher ordinal.
        return null;
    }

}
