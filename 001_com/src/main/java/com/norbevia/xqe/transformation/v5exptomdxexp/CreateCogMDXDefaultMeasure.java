/*
 * Replaces a report-measure node with a newly created default-measure node, but only once that
 * node's first child is an MDX member on the measures dimension. passesNodeCondition returns false
 * while the child still needs earlier rewrites: it is not yet an MDX node, or it is due to be
 * coerced to a member. It throws an unsupported-query exception for shapes that can never convert:
 * a non-member expression, a member outside the measures dimension, or a context-dependent
 * calculated member. apply does no checking of its own.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ReportMeasure;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate.ConvertSetReportMeasureOnSingleMember;

/**
 * This transformation replaces a V5ReportMeasure node with a CogMDXDefaultMeasure node.
 */
public final class CreateCogMDXDefaultMeasure extends Transformation
{
    public CreateCogMDXDefaultMeasure()
    {
        mName = "Create the CogMDXDefaultMeasure node from a V5ReportMeasure node";
        // Limits this transformation to pass 3 and to report-measure nodes.
        mPassNumbers = new int[]{3};
        mTypes = new int[]{V5NodeTypeEnum.REPORT_MEASURE};
    }
    

/**
 * In this transformation, we remove the V5ReportMeasure node and replace it with a CogMDXDefaultMeasure node:
 * 
 *                      V5ReportMeasure 
 *                            ^ 
 *      V5QuerySet - V5Query - Distinct
 *                       |     AbstractMDXNode
 *                       |
 *                       ^
 *                   MDXQuerySpec
 * 
 * becomes:
 * 
 *                      CogMDXDefaultMeasure (Property = AbstractMDXNode) 
 *                            ^ 
 *      V5QuerySet - V5Query - Distinct
 *                       |     AbstractMDXNode
 *                       |
 *                       ^
 *                   MDXQuerySpec
 * 
 */ 
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory  = environment.getNodeFactory();
        // The replacement is created with no children or properties set here; the exchange puts it
        // where the report measure stood.
        IXQEQueryNode childToExchange = nodeFactory.createNode( OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE );
        node.exchange( childToExchange, true );
    }   
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5ReportMeasure v5ReportMeasure = (V5ReportMeasure)node;
        // Only the first child is examined; any further children play no part in the checks.
        IXQEQueryNode child = v5ReportMeasure.getChild(0);
        
        // A false result here means "not yet", unlike the exceptions further down, which reject
        // the query outright.
        if ( ! child.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_NODE ) )
        {
            traceQueryCondition( false, "The child of the target V5ReportMeasure node is not yet of category AbstractMDXNode.", trace );
            return false;
        }
        
        // This runs before the member test so that a set which will be coerced to a single member
        // is not wrongly rejected as a non-member expression.
        if ( ConvertSetReportMeasureOnSingleMember.willBeCoercedToMember( node, null ) )
        {
            traceQueryCondition( false, "The child node must be coerced to an AbstractMDXMember first.", trace );
            return false;
        }

        // The report measure must be a member expression
        if ( ! child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) )
        {
            throw new XQEOlapUnsupportedQueryException( XQEMessageKeys.PLN_UnsupportedNonMemberExprReportMeasure, v5ReportMeasure.getReportMeasureNameProperty() );            
        }
        
        AbstractMDXMember exprNode = ( AbstractMDXMember ) child;
        // The member's own hierarchy drives both the measures-dimension check and the
        // context-dependence test below.
        IHierarchy hier = exprNode.getHierarchy();
        
       if ( ! hier.getDimension().isMeasuresDimension() )
       {
           throw new XQEOlapUnsupportedQueryException( XQEMessageKeys.PLN_UnsupportedNonMeasureReportMeasure, v5ReportMeasure.getReportMeasureNameProperty() );  
       }
       
       // Only calculated member references are tested for context dependence, against the member's
       // own hierarchy; plain members on the measures dimension pass straight through.
       if ( child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE )
       {
           MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)child;
           if ( calcRef.getDefinition().isContextDependent(hier) )
           {
               throw new XQEOlapUnsupportedQueryException( XQEMessageKeys.PLN_UnsupportedContextDependantReportMeasure,v5ReportMeasure.getReportMeasureNameProperty() );
           }
       }

       traceQueryCondition( true, "The V5ReportMeasure node has a valid child and can be replaced with a CogMDXDefaultMeasure node.", trace );
       return true;
    }
    
    /**
     * Writes one specification element to the trace, naming the reportMeasure element of the
     * schema that this transformation handles.
     */
    public void dumpSpecificationReferences( XQETrace trace )
    {
        trace.beginElement( "specification", -1 );
        trace.attribute("type", "schema");
        trace.attribute("category", "element");
        trace.attribute("element", "reportMeasure");
        trace.endElement();
    }

}
