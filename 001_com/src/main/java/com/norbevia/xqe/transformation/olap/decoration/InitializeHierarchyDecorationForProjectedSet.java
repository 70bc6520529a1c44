/*
 * Initializes the hierarchy decoration on a projected CogMDXNest or CogMDXGroup node in pass 20,
 * reading the level info of the node's first child set. passesNodeCondition selects nodes that
 * have a decoration of type OLAP_DECORATION_HIERARCHY with an edge ordinal of -1. When the child
 * projects levels of its first projected hierarchy, apply stores the edge and tuple ordinals, the
 * levels and the non-empty flag; for a measures hierarchy it also records the matching projected
 * members as explicit members. When the child projects nothing, apply detaches the decoration from
 * the node and from its nest or group descendants, except for those whose decoration is a list
 * report summary rule.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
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
import com.norbevia.xqe.util.CollectionCast;

import java.util.Iterator;
import java.util.List;

/*
 * Initializes the OLAPHierarchyDecoration of a projected AbstractMDXSet node
 * with the edge ordinal, tuple ordinal and projected levels.
 * 
 * When the set projects no levels, the decoration is removed from the node
 * and from its decorated descendants.
 * 
 */


public class InitializeHierarchyDecorationForProjectedSet extends Transformation {

    /**
     * Constructor
     */
    public InitializeHierarchyDecorationForProjectedSet ( ) {

        // Set Descriptive Name
        mName = "Initialize Hierarchy Decoration for Projected Set.";

        // Set Appropriate Pass Numbers
        mPassNumbers = new int [] { 20 };
        
        // Set Transformation Node Type(s)
        mTypes = new int [] { OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_GROUP }; 
    }
    
    
    /**
     * apply assumes passesNodeCondition has accepted the node, so the decoration is non-null and
     * an edge ancestor exists.
     */
    public void apply ( IXQEQueryNode node , PlanningEnvironment environment ) {
        
        AbstractMDXSet targetNode = ( AbstractMDXSet ) node;
 
        OLAPHierarchyDecoration decoNode = targetNode.getOLAPHierarchyDecorationProperty ( );
        
        // Child 0 is cast to AbstractMDXSet, so the first child of a nest or group must be a set.
        MDXLevelInfo setLevelInfo = ( ( AbstractMDXSet ) targetNode.getChild ( 0 ) ).getLevelInfo ( );
        IHierarchy hierarchy = null;
        // Only the first projected hierarchy of the child set is used; if the child projects no
        // hierarchy, hierarchy stays null and the else branch runs.
        if ( setLevelInfo.getHierarchyInfo ( ).getNumProjectedHierarchies ( ) > 0 ) {
            hierarchy = setLevelInfo.getHierarchyInfo ( ).getProjectedHierarchy ( 0 );
        }
        
        // A set that has a projected hierarchy but zero projected levels also goes to the else
        // branch and loses its decoration.
        if ( ( hierarchy != null ) && ( setLevelInfo.getNumProjectedLevels( hierarchy ) != 0 ) ) {
            
            List<ILevel> levels = setLevelInfo.getProjectedLevels ( hierarchy );
            
            MDXQuery mdQuerySpec = ( MDXQuery ) targetNode.getAncestorOfType ( OLAPNodeTypeEnum.MDX_QUERY );
            MDXEdge mdEdge =  ( MDXEdge ) targetNode.getAncestorOfType ( OLAPNodeTypeEnum.MDX_EDGE );
            
                int edgeOrdinal = mdQuerySpec.getEdgeOrdinal ( mdEdge );
                MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo ( );
                // The tuple ordinal is the index of the hierarchy among the hierarchies projected
                // on the edge, for example 0 when it is the outermost one.
                int tupleOrdinal = 	edgeHierInfo.getProjectedHierarchyIndex ( hierarchy );
                
                // save the ordinal for the edge/tuple…
                decoNode.setEdgeOrdinal ( edgeOrdinal );
                decoNode.setTupleOrdinal( tupleOrdinal  );
                decoNode.addLevelsProperty ( levels );
                decoNode.setNonEmptyProperty ( mdEdge.getMDXNonEmptyProperty ( ) );
                
                // For measures, each member of the hierarchy that is projected under this node is
                // recorded as an explicit member on the decoration.
                if ( hierarchy != null && hierarchy.getDimension ( ).isMeasuresDimension ( ) ) {
                        boolean includeSelf = false;
                        // With includeSelf set to false, child 0 itself is excluded even if it is
                        // a member; only its descendants are collected.
                        List<AbstractMDXMember> members = CollectionCast.downcast (
                                    targetNode.getChild ( 0 ).getDescendantsOfCategory ( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER , includeSelf )
                                        , IXQEQueryNode.class , AbstractMDXMember.class );
                        
                        Iterator<AbstractMDXMember> itMember = members.iterator ( );
                        while ( itMember.hasNext ( ) ) {
                                AbstractMDXMember abstractMDXMember = itMember.next ( );
                                // A member counts only if it belongs to the same hierarchy and
                                // targetNode treats it as projected. Members used inside
                                // calculations or filters under the child are therefore left out.
                                if ( abstractMDXMember.getHierarchy ( ).equals ( hierarchy ) 
                                                && targetNode.isProjectedDescendant ( abstractMDXMember ) ) {
                                        decoNode.addExplicitMember ( abstractMDXMember );
                                }
                        }
                }

        } else {
            
            // The decoration reference property is removed from the node first, and the decoration
            // object is then removed through OLAPHierarchyDecoration.
            targetNode.removeProperty ( "olapDecorationRef" );
            
            OLAPHierarchyDecoration.removeDecoration ( decoNode );

            // This runs after the node's own decoration is removed and before the decorations of
            // its descendants are cleared.
            OLAPHierarchyDecoration.ifRequiredFlagDecorationNestingSameHierEmptySet ( targetNode );

            // Passing mTypes with false returns only nest and group descendants, not targetNode
            // itself.
            IXQEQueryNode[] allDescendants = targetNode.getDescendantsOfTypes ( mTypes , false );
            for ( int i = 0, l = allDescendants.length; i < l; i++ ) {
                OLAPHierarchyDecoration tmpDecoNode = ( ( AbstractMDXNode ) allDescendants [ i ] ).getOLAPHierarchyDecorationProperty ( );
                if ( tmpDecoNode != null ) {
                    // Descendants whose decoration is a list report summary rule keep their
                    // reference; all other decorated nest or group descendants lose it.
                    if ( tmpDecoNode.getType ( ) != LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE ) {
                        allDescendants [ i ].removeProperty ( "olapDecorationRef" );
                    }
                }
            }
        }
    }

    public boolean passesNodeCondition ( IXQEQueryNode node , PlanningEnvironment environment ) {
        
        XQETrace trace = environment.getTrace ( );

        // Is the node working on a projected axes ? If not then stop transforming
        MDXEdge edge = ( MDXEdge ) node.getAncestorOfType ( OLAPNodeTypeEnum.MDX_EDGE );

        if ( edge == null || edge.isProjectedDescendant ( ( AbstractMDXNode ) node ) == false ) {
            traceNodeCondition ( false , "The node is not projected on an edge." , trace );
            return false;
        }
        
        // The decoration is held through the OLAPEdgeDecoration type, which is enough to read its
        // type and edge ordinal.
        OLAPEdgeDecoration deco =  ( ( AbstractMDXNode ) node ) .getOLAPHierarchyDecorationProperty ( );
        
        if ( deco == null ) {
            traceNodeCondition ( false , "The node does not have a hierarchy decoration defined." , trace );
            return false;
        }
       
        if ( deco.getType( ) != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY ){
            traceNodeCondition ( false , "another transformation will perfrom the initialization." , trace );
            return false;
        }
        
        // Has the decoration context info been defined
        if ( deco.getEdgeOrdinalProperty ( )  != -1 ) {
            traceNodeCondition ( false , "The node context is initialized." , trace );
            return false;
        }

        traceNodeCondition ( true , "The first child of the node is an AbstractMDXSet instance thathas the RSAPITransformationLibrary.RSAPI_REF_DATA_ITEM_NAME property initialized, and the corresponding RSAPIRefDataItem object has had the HResultSetContext specified." , trace );
        return true;
    }
}
