/*
 * Fills in the hierarchy decoration of a base or default member that lies in the projected part of
 * an edge, running in pass 30. passesNodeCondition accepts a member only when it has a decoration
 * of type OLAP_DECORATION_HIERARCHY whose edge ordinal is still -1, the value that means not yet
 * initialized. apply then records where the member sits in the result: the edge ordinal within the
 * query, the hierarchy's index among the edge's projected hierarchies, the projected levels, and
 * the edge's non-empty setting. Once apply has stored a real edge ordinal, later visits fail the
 * condition.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * <p>
 * Description:<br/>
 * Initializes the OLAPHierarchyDecoration of a projected base or default member.
 * </p>
 */

public class InitializeHierarchyDecorationForExplicitMembers extends Transformation {

    public InitializeHierarchyDecorationForExplicitMembers ( ) {

        // Set Descriptive Name
        mName = "Initialize Base or Default Members.";

        // Set Appropriate Pass Numbers
        mPassNumbers = new int [] { 30 };
        
        // Set Transformation Node Type(s)
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_BASE_MEMBER
                            , OLAPNodeTypeEnum.MDX_DEFAULTMEMBER }; 
    }
    
    
    /**
     * apply relies on passesNodeCondition having accepted the node, so the cast succeeds and the
     * decoration and the edge ancestor exist; an MDX_QUERY ancestor must also exist, because its
     * result is used without a null check.
     */
    public void apply ( IXQEQueryNode node , PlanningEnvironment environment ) {
        
        AbstractMDXMember memberNode = ( AbstractMDXMember ) node;
 
        OLAPHierarchyDecoration decoNode = memberNode.getOLAPHierarchyDecorationProperty ( );
        
        MDXLevelInfo setLevelInfo = memberNode.getLevelInfo ( );
        IHierarchy hierarchy = memberNode.getHierarchy ( );
        // The levels come from the member's own level info, restricted to the member's hierarchy,
        // so the decoration lists only what this member projects.
        List<ILevel> levels = setLevelInfo.getProjectedLevels ( hierarchy );
        
        MDXQuery mdQuerySpec = ( MDXQuery ) node.getAncestorOfType ( OLAPNodeTypeEnum.MDX_QUERY );
        MDXEdge mdEdge =  ( MDXEdge ) node.getAncestorOfType ( OLAPNodeTypeEnum.MDX_EDGE );
        
        int edgeOrdinal = mdQuerySpec.getEdgeOrdinal ( mdEdge );

        MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo ( );
        // The tuple ordinal is the position of this hierarchy among the hierarchies projected on
        // the edge; for example, if this hierarchy is the second one nested on the edge, the value
        // is 1.
        int tupleOrdinal =  edgeHierInfo.getProjectedHierarchyIndex ( hierarchy );
        
        // save the ordinal for the edge/tuple
        decoNode.setEdgeOrdinal ( edgeOrdinal );
        decoNode.setTupleOrdinal( tupleOrdinal  );
        decoNode.addLevelsProperty ( levels );
        // The non-empty setting is copied from the edge, so the decoration follows the edge's NON
        // EMPTY choice rather than holding its own.
        decoNode.setNonEmptyProperty ( mdEdge.getMDXNonEmptyProperty ( ) );

    }

    
    public boolean passesNodeCondition ( IXQEQueryNode node , PlanningEnvironment environment ) {
        
        XQETrace trace = environment.getTrace ( );

        // Is the node working on a projected axes ? If not then stop transforming
        MDXEdge edge = ( MDXEdge ) node.getAncestorOfType ( OLAPNodeTypeEnum.MDX_EDGE );

        // A member with no edge ancestor, or one that the edge does not count as a projected
        // descendant, is left undecorated.
        if ( edge == null || edge.isProjectedDescendant ( ( AbstractMDXNode ) node ) == false ) {
            traceNodeCondition ( false , "The node is not projected on an edge." , trace );
            return false;
        }
        
        AbstractMDXMember memberNode = ( AbstractMDXMember ) node;
        
        OLAPHierarchyDecoration deco = memberNode.getOLAPHierarchyDecorationProperty ( );

        if ( deco == null ) {
            traceNodeCondition ( false , "The node does not have a hierarchy decoration defined." , trace );
            return false;
        }
        // Decorations of any other type are skipped here, so this class only fills in plain
        // hierarchy decorations.
        if ( deco.getType( ) != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY ){
            traceNodeCondition ( false , "another transformation will perfrom the initialization." , trace );
            return false;
        }
        // An edge ordinal of -1 marks an uninitialized decoration; any other value means apply has
        // already run for it, which stops the transformation from applying twice.
        if ( deco.getEdgeOrdinalProperty ( ) != -1  ) {
            traceNodeCondition ( false , "The related decoration is already updated." , trace );
            return false;
        } 
         traceNodeCondition ( true , "The node is a base or default member generated in report mode that requires decoration." , trace );
         return true;
    
    }
}
