/*
 * Gives a nested level calculated member reference a compute-cell-ordinal decoration tied to the
 * hierarchy decoration of its enclosing MDX group. passesNodeCondition screens each node first: it
 * must be a nested level calculation, must not be decorated yet, and must have a group ancestor
 * that carries a decoration. apply relies on those checks and casts and dereferences the group
 * without testing for null. If the group's decoration already computes cell ordinals it is shared;
 * otherwise a new grouped decoration copies its rowset and data item and is embedded in it.
 */
package com.norbevia.xqe.transformation.olap.nestedlevelcalculation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * Decorates a grouped nested level calculated member reference with an
 * OLAPHierarchyCalculationDecoration associated with the decoration of its
 * containing group.
 */

public final class AddDecorationForNestedLevelCalculation extends Transformation
{
    public AddDecorationForNestedLevelCalculation()
    {
        mName = "Add a Nested Level Calculation to the nested expression's context.";
        
        // Runs only in planning pass 24, and only on MDX calculated member references, as set in
        // mTypes.
        mPassNumbers = new int[] { 24 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;

        // Not null here, because passesNodeCondition rejects nodes without a decorated group
        // ancestor.
        CogMDXGroup parentGroup = (CogMDXGroup)(calcRef.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP ));

        OLAPHierarchyDecoration contextDeco = parentGroup.getOLAPHierarchyDecorationProperty();
        
        // When the group's decoration is already of the compute-cell-ordinal type, the reference
        // points at it directly rather than getting a second, nested one.
        if ( contextDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL )
        {
            calcRef.addOlapDecorationRef( contextDeco );
            
            return;
        }
        
        // Create and populate the decoration node.
        
        OLAPHierarchyCalculationDecoration hierCalcDeco = 
            (OLAPHierarchyCalculationDecoration)(nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL));

        // The new decoration reads the same rowset and data item as the group's decoration.
        hierCalcDeco.setRSAPIRowsetProperty( contextDeco.getRSAPIRowsetProperty() );

        hierCalcDeco.setDataItemProperty( contextDeco.getDataItemProperty() );
        
        hierCalcDeco.setIsGroupedDecoration(true);
        
        // The reference is linked before the level check below, so it keeps this decoration even
        // if that check raises an error.
        calcRef.addOlapDecorationRef( hierCalcDeco );
        
        // Annotate the containing group with a Grouped Level Calculation decoration.
        
        Set<ILevel> levels = contextDeco.getLevelsProperty();
        
        // A group decoration whose single level comes from a calculation raises an internal error;
        // otherwise the two decorations are linked both ways.
        if ( levels.size() == 1 &&
             levels.iterator().next() instanceof MDXLevelInfo.LevelInfo &&
             ((MDXLevelInfo.LevelInfo)(levels.iterator().next())).isFromCalculation() )
        {
            contextDeco.throwInternalError( ".iterator().next() instanceof LevelInfo" );
        }
        else
        {
            hierCalcDeco.setContainerDecoration( contextDeco );        
            
            contextDeco.addEmbeddedDecoration( hierCalcDeco );
        }
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
        
        if ( !calcRef.isNestedLevelCalcRef() )
        {
            traceNodeCondition(false,
                         "The calculated member is not a grouped nested level expression.",
                         trace);
            return false;
        }
        
        // A reference that already has a decoration is skipped, so repeated visits never attach a
        // second one.
        if ( calcRef.getOLAPHierarchyDecorationProperty() != null )
        {
            traceNodeCondition(false,
                         "The calculated member already has a decoration node associated.",
                         trace);
            return false;
        }
        
        CogMDXGroup parentGroup = (CogMDXGroup)(calcRef.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP ));
        
        // Both tests are needed because apply reads the group's decoration without checking it.
        if ( parentGroup == null || 
             parentGroup.getOLAPHierarchyDecorationProperty() == null )
        {
            traceNodeCondition(false,
                         "Can't find a context decoration node for this calculated member.",
                         trace);

            return false;
        }

        traceNodeCondition(true,
                     "The calculated member must be decorated by a OLAPHierarchyCalculationDecoration.",
                     trace);
        
        return true;
    }
}
