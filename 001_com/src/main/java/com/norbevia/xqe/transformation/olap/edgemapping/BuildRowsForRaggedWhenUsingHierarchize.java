package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * In this transformation we introduce additional rows for ragged hierarchies when 
 * MDX HIERARCHIZE is used.
 */
public class BuildRowsForRaggedWhenUsingHierarchize extends Transformation {
    
    /**
     * The value is a List of OLAPRowCycle. It is set elsewhere on the MDXHierarchize node and
     * cleared by apply once used.
     */
    public static final String REQUIRES_EXTRA_ROWS_FOR_RAGGED = "requiresExtraRowsForRagged"; // list of OLAPRowCycles
    /**
     * This class constructor sets the initial transformation's attributes.
     */
    public BuildRowsForRaggedWhenUsingHierarchize() {
        mName = "This transformation builds AbstractOLAPRow nodes for ragged hierarchies when using MDX HIERARCHIZE.";
        mPassNumbers = new int[] {49};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_HIERARCHIZE};
    }
    
    /**
     * This method copies the nested rows of each OLAPRowCycle listed in the requiresExtraRowsForRagged
     * property into the parent of that OLAPRowCycle, and then removes the property.
     * @param node
     *            The IXQEQueryNode node required by the transformation.
     * @param environment
     *            The PlanningEnvironment required by the transformation.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        
        final EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();
            
        final MDXHierarchize mdxHierarchize = (MDXHierarchize)node;
        // passesNodeCondition has already made sure this list is neither null nor empty.
        final List<OLAPRowCycle> rowCycleList = 
            (List<OLAPRowCycle>)mdxHierarchize.getPropertyValue(REQUIRES_EXTRA_ROWS_FOR_RAGGED);
        
        for (final OLAPRowCycle rowCycle : rowCycleList) {
        
            createRaggedRows(edgeElementFactory, rowCycle);        
        }
        
        // Removing the property makes passesNodeCondition fail afterwards, so the extra rows are
        // added once.
        mdxHierarchize.removeProperty(REQUIRES_EXTRA_ROWS_FOR_RAGGED);
    }
    
    private void createRaggedRows(EdgeElementFactory edgeElementFactory, OLAPRowCycle rowCycle) {
        final OLAPRowCycle rowCycleParent = (OLAPRowCycle)rowCycle.getParentRow();
        // The count is read before the loop. The copies go to the parent cycle, not to this one,
        // so the count does not change during the loop.
        final int numberOfRows = rowCycle.getNumberOfRows();
        for (int i = 0; i < numberOfRows; i++) {
            final AbstractOLAPRow currNestedRow = rowCycle.getRow(i);
            
            // Leaf rows whose first column has rules type 4 are not copied; nested cycles are
            // always copied.
            if (currNestedRow.isCycle() || currNestedRow.getFirstColumn().getRulesType() != EdgeMappingRules.CM_TYPE) {
        
                // The copy is made with false, unlike the other copies in these transformations,
                // which use true.
                final AbstractOLAPRow rowCopy = (AbstractOLAPRow)currNestedRow.copy(edgeElementFactory, false);
                // Each copy is added to the parent of the listed cycle, so the nested rows also
                // appear one level higher.
                rowCycleParent.addRow(rowCopy, true);
                if (currNestedRow.isCycle()) {
                    // nested cycles are handled recursively
                    createRaggedRows(edgeElementFactory, (OLAPRowCycle)currNestedRow);
                }
                
            }
        }
    }
    
    /**
     * This method ensures that the local transformation's condition is met.<BR>
     * 
     * @param node
     *            The IXQEQueryNode node required by the transformation.
     * @param environment
     *            The PlanningEnvironment required by the transformation.
     * @return true if the required rule condition is met, false otherwise.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        final XQETrace trace = environment.getTrace();
        
        final MDXHierarchize mdxHierarchize = (MDXHierarchize)node;
        final List<OLAPRowCycle> rowCycleList = 
            (List<OLAPRowCycle>)mdxHierarchize.getPropertyValue(REQUIRES_EXTRA_ROWS_FOR_RAGGED);
        
        if (rowCycleList == null || rowCycleList.isEmpty()) {
            traceNodeCondition(false, "This transformation is not applicable.", trace);
            return false;
        }
        traceNodeCondition(true, "This transformation is applicable.", trace);
        return true;
    }
}
