/*
 * Gives a calculated member reference inside a CogMDXGroup or CogMDXNest on a projected edge its
 * own decoration of type OLAP_DECORATION_COMPUTE_CELL_ORDINAL, which it derives from that
 * ancestor's hierarchy decoration. The static nodeCondition checks, in order: that the node is
 * projected, that its definition is neither a tag nor a filler tag, that the reference has no
 * decoration yet, and that an ancestor of those types has an initialized hierarchy decoration.
 * passesNodeCondition runs that check and traces its message. apply then builds the new decoration
 * from the edge position and the ancestor's rowset and data item, and links it to both the
 * reference and the ancestor. The ancestor's edge ordinal must already differ from -1, so the
 * ancestor has to be initialized first.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Initializes the hierarchy decoration property(edge, tuple, level infos) for a CalculatedMemberReference
 * that is embedded in a rule of a multiaxes calculation.
 */
public class InitializeHierarchyDecorationForMultiRuleProjectedSet extends Transformation {

    // CogMDXGroup/CogMDXNest node types
    private static final int[] COG_MDX_TYPES = { OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_GROUP };

    // -------------------------------------
    // CONSTRUCTORS
    // -------------------------------------

    public InitializeHierarchyDecorationForMultiRuleProjectedSet ( ) {
        super ( );
        
        // Set Descriptive Name
        mName        = "Initialize the decoration for a projected set expression embedding a calculation.";
        
        mPassNumbers = new int [] { 30 };
        // Only calculated member references are offered to this transformation.
        mTypes       = new int [] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    
    /**
     * Initializes the hierarchy decoration property for the set expressions on a rule of the multiaxes calculation.
     * 
     * @param node the target set expression.
     * @param environment the planning environment.
     */
    public void apply ( IXQEQueryNode node , PlanningEnvironment environment ) {
        
        MDXCalculatedMemberReference cmRef = ( MDXCalculatedMemberReference ) node;
        // nodeCondition has already shown that this ancestor and its decoration exist, so neither
        // is null-checked here.
        AbstractMDXSet ancestorCogMDX = ( AbstractMDXSet ) cmRef.getAncestorOfTypes ( COG_MDX_TYPES );
        OLAPHierarchyDecoration cogMDXDecoNode = ancestorCogMDX.getOLAPHierarchyDecorationProperty ( );
        
        IHierarchy hierarchy = cmRef.getHierarchy ( );
        // Unlike the member and set initializers, this does not use level info: the calculation is
        // treated as projecting only the hierarchy's level at index 0.
        List<ILevel> projectedLevels = new ArrayList<> ( );
        projectedLevels.add ( hierarchy.getLevel ( 0 ) );        
        
        MDXQuery mdxQuery = ( MDXQuery ) cmRef.getAncestorOfType ( OLAPNodeTypeEnum.MDX_QUERY );
        MDXEdge mdEdge =  ( MDXEdge ) cmRef.getAncestorOfType ( OLAPNodeTypeEnum.MDX_EDGE );
        
        int edgeOrdinal = mdxQuery.getEdgeOrdinal ( mdEdge );
        // -1 means the query does not list this edge among its edges; without a valid ordinal, the
        // query is rejected as an internal error instead of storing -1, which elsewhere marks an
        // uninitialized decoration.
        if ( edgeOrdinal == -1 ) {
            throw new XQEOlapUnsupportedQueryException ( XQEMessageKeys.GEN_FoundInternalError_INTERNAL );
        }
        
        MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo ( );
        int tupleOrdinal =  edgeHierInfo.getProjectedHierarchyIndex ( hierarchy );
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory ( );
        
        // The cast depends on the node factory returning an OLAPHierarchyCalculationDecoration for
        // the OLAP_DECORATION_COMPUTE_CELL_ORDINAL type.
        OLAPHierarchyCalculationDecoration calcDecoNode = ( OLAPHierarchyCalculationDecoration ) nodeFactory.createNode ( LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL );
        calcDecoNode.setEdgeOrdinal ( edgeOrdinal );
        calcDecoNode.setTupleOrdinal( tupleOrdinal  );
        calcDecoNode.addLevelsProperty ( projectedLevels );
        calcDecoNode.setNonEmptyProperty ( mdEdge.getMDXNonEmptyProperty ( ) );
        // The rowset and data item are copied from the container decoration. This lets
        // InitializeListReportSummaryTupleOrdinal, which also handles
        // OLAP_DECORATION_COMPUTE_CELL_ORDINAL, match this decoration against the same summary
        // rules as its container.
        calcDecoNode.setRSAPIRowsetProperty ( cogMDXDecoNode.getRSAPIRowsetProperty ( ) );
        calcDecoNode.setV5Caption ( cmRef.getDefinition ( ).getV5Caption ( ), cmRef );
        // The reference itself becomes the decoration's explicit member, and its definition
        // supplies the V5 caption.
        calcDecoNode.addExplicitMember ( cmRef );
        calcDecoNode.setDataItemProperty ( cogMDXDecoNode.getDataItemProperty ( ) );
        // The container link points from the child to the parent decoration; addEmbeddedDecoration
        // below adds the link from the parent to the child.
        calcDecoNode.setContainerDecoration ( cogMDXDecoNode );

        // The new decoration is attached to the reference and registered as embedded in the
        // ancestor's decoration, so each side can reach the other.
        cmRef.addOlapDecorationRef ( calcDecoNode );
        cogMDXDecoNode.addEmbeddedDecoration ( calcDecoNode );
    }


    public boolean passesNodeCondition ( IXQEQueryNode node , PlanningEnvironment environment ) {
        
        XQETrace trace = environment.getTrace ( );
        // nodeCondition appends its reason to this buffer, so one trace message describes
        // whichever check decided the result.
        StringBuffer traceMsg = new StringBuffer ( );
        boolean result = nodeCondition ( node , traceMsg );
        traceNodeCondition ( result , traceMsg.toString ( ) , trace );

        return result;
    }
    
    
    /**
     * Checks whether the calculated member reference needs its own hierarchy decoration.
     * 
     * @param node the target node to check.
     * @param trace a trace buffer to decribe the transformation's behavior, may be null.
     * @return boolean true if the transformation can be performed, otherwise false.
     */
    public static boolean nodeCondition ( IXQEQueryNode node, StringBuffer trace ) {

        // the node is projected
        MDXEdge edge = ( MDXEdge ) node.getAncestorOfType ( OLAPNodeTypeEnum.MDX_EDGE );

        // The reference must lie in the projected part of an edge; otherwise no edge or tuple
        // ordinal could be derived.
        if ( edge == null || edge.isProjectedDescendant ( ( AbstractMDXNode ) node ) == false ) {
            if ( trace != null ) {
                trace.append ( "The target node is not projected on an edge." );
            }
            return false;
        }
        
        // the reference is not a tag/filler node
        MDXCalculatedMemberDefinition cmDef = ( ( MDXCalculatedMemberReference ) node ).getDefinition ( );
        // Tag and filler tag definitions never receive their own decoration.
        if ( cmDef.isFillerTag ( ) == true || cmDef.isTag ( ) == true ) {
            if ( trace != null ) {
                trace.append ( "The target node is either a tag or a a filler tag." );
            }
            return false;
        }
        
        // the reference is not decorated
        OLAPHierarchyDecoration decoNode = ( ( MDXCalculatedMemberReference ) node ).getOLAPHierarchyDecorationProperty ( );
        // A reference that already has a hierarchy decoration is skipped, which also keeps
        // repeated visits from adding a second one.
        if ( decoNode != null ) {
            if ( trace != null ) {
                trace.append ( "The target node does have a hierarchy decoration defined." );
            }
            return false;
        }
        
        // has an ancestor CogMDXGroup/CogMDXNest node with a decoration for the hierarchy calculation
        AbstractMDXSet ancestorCogMDX = ( AbstractMDXSet ) node.getAncestorOfTypes ( COG_MDX_TYPES );
        // The ancestor supplies the rowset, data item and container link, so a reference outside
        // any group or nest is rejected.
        if ( ancestorCogMDX == null ) {
            if ( trace != null ) {
                trace.append ( "The target node does not have an ancestor CogMDXGroup/CogMDXNest node." );
            }
            return false;
        }
        OLAPHierarchyDecoration cogMDXDecoNode = ancestorCogMDX.getOLAPHierarchyDecorationProperty ( );

        if ( cogMDXDecoNode == null ) {
            if ( trace != null ) {
                String errMsg = "The ancestor CogMDXGroup/CogMDXNest node does not have associated a decoration node.";
                trace.append ( errMsg );                
            }
            return false;
        }
        
        // An ancestor whose decoration is a list report summary rule marks a normalization filler,
        // and no decoration is created under it.
        if ( cogMDXDecoNode.getType( ) == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE ) {
            if ( trace != null ) {
                trace.append ( "The target node is a hierarchy normalization filler tag." );               
            }
            return false;
        }
        
        // Only hierarchy decorations are expected beyond this point; any other type is reported
        // through throwInternalError.
        if ( cogMDXDecoNode.getType( ) != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY ) {
            node.throwInternalError ( "ancestorCogMDX.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY" );
        }
            
        // The ancestor has to be initialized before its rowset and data item are worth copying, so
        // an edge ordinal of -1 defers this reference.
        if ( cogMDXDecoNode.getEdgeOrdinalProperty( ) == -1  ) {
            if ( trace != null ) {
                trace.append ( "The ancestor CogMDXGroup/CogMDXNest node's decoration context is not initialized." );
            }

            return false;
        } 
        
        if ( trace != null ) {
            trace.append ( "The related decoration needs to be modified.");
        }
        
        return true;
    }
    
}
