/*
 * Appends a deep copy of the query default measure to each tuple inside a measure calculated
 * member's definition that does not project the measure dimension. passesNodeCondition checks four
 * things and builds one trace message as it goes. The node must have an enclosing MDXQuery with a
 * CogMDXDefaultMeasure child, and the calculated member must project measures. Its first child
 * must be a value, numeric operator or numeric IIF node with at least one descendant tuple lacking
 * measures. apply repeats the same descendant-tuple search and uses the enclosing MDXQuery
 * directly, so it expects those checks to have passed.
 */
package com.norbevia.xqe.transformation.olap.measure;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Appends the query default measure to the MDXTuple nodes of a measure
 * calculation definition that do not project the measure dimension.
 */

public class AppendDefaultMeasureToMDXCalculatedMemberDefinition extends Transformation
{

    public AppendDefaultMeasureToMDXCalculatedMemberDefinition()
    {
        mName = "Append report default measure to MDXCalculatedMemberDefinition nodes which belong to the measure dimension.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
    }
    
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
    
        // Find all MDXTuple descendants of the definition
        AbstractMDXNode definition = (AbstractMDXNode) node.getChild(0);
        IXQEQueryNode[] tuples;
        // False leaves out the definition node itself, so only tuples strictly below the first
        // child are collected.
        final boolean SELF_IS_NOT_PERMITTED = false;
        tuples = definition.getDescendantsOfType(OLAPNodeTypeEnum.MDX_TUPLE, SELF_IS_NOT_PERMITTED);
        
        // add the query default measure to every tuple that does not project measures
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Read once; each qualifying tuple below receives its own copy of this node.
        AbstractMDXMember queryDefaultMeasure = mdxQuery.getQueryDefaultMeasure();
        
    
        for (int i = 0; i < tuples.length; i++)
        {
            MDXTuple tuple = (MDXTuple)tuples[i];
            
            if( !tuple.getHierarchyInfo().projectsMeasures() )
            {
            	// get the default measure as a deep copy and add it to the tuple
            	IXQEQueryNode defaultMeasure = nodeFactory.deepCopyNode(queryDefaultMeasure);
            	// Using a fresh copy for every tuple keeps a single measure node from being
            	// attached under several tuples.
            	tuple.addChild(defaultMeasure);
            }
        }
    
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        // Invalid child categories throw here instead of making the condition return false.
        node.throwOnInvalidChildCategories();
        
        XQETrace trace = env.getTrace();
    
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null)
        {
           traceNodeCondition(false, "The node is not under a MDXQuery node.", trace); 
           return false;
        }
        // This guarantees a default measure child exists before apply asks the query for its
        // default measure.
        if (mdxQuery.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE) == null)
        {
           traceNodeCondition(false, "The MDXQuery node does not have a" +
           		                     " CogMDXDefaultMeasure child node.", trace);
           return false;
        }
        
        MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = (MDXCalculatedMemberDefinition)node;
        // Only calculated members of the measure dimension are changed. A calculated member on
        // another hierarchy is left alone.
        if( !mdxCalculatedMemberDefinition.getHierarchyInfo().projectsMeasures() )
        {
           traceNodeCondition(false, "The MDXCalculatedMemberDefinition node does not belong to the measure dimension.", trace);
           return false;
        }
        
        StringBuilder msgStr = new StringBuilder();        
        boolean status = false;
        
    
        AbstractMDXNode definition = (AbstractMDXNode) node.getChild(0);
        // Only these three definition types are searched for tuples. Any other type ends the check
        // with status false.
        switch (definition.getType())
        {
            case OLAPNodeTypeEnum.MDX_VALUE:
            case OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR:
            case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
            {
                
                msgStr.append( "The calculation defintion is a " );
                msgStr.append( definition.getNodeTypeName() );
                msgStr.append( "." );
                status = true;
                break;
            }
            
            default:
            {
                msgStr.append( "The calculation defintion could not posibly contain MDXTuple nodes." );    
                status = false;
                break;
            }
        }
        
        if (status)
        {
            // Test whether we should add measures:
            // i.e. find all MDXTuple children of the definition, and test whether
            // any do not project measures
            final boolean SELF_IS_NOT_PERMITTED = false;
            IXQEQueryNode[] tuples = definition.getDescendantsOfType(OLAPNodeTypeEnum.MDX_TUPLE, SELF_IS_NOT_PERMITTED);
                    
            
            // A qualifying definition type with no descendant tuples still yields false.
            status = (tuples.length > 0);
    
            if( status )
            {
                final String notProjectingMeasures = " which is not projecting the measure dimension.";
                
                int i;
                // The loop stops at the first tuple without measures, because one such tuple is
                // enough for apply, which then handles every such tuple.
                for (i = 0; i < tuples.length; i++)
                {
                    MDXTuple tuple = (MDXTuple)tuples[i];
                    if( !tuple.getHierarchyInfo().projectsMeasures() )
                    {
                        status = true;
                        msgStr.append( " The calculation contains at least one MDXTuple node" );
                        msgStr.append( notProjectingMeasures );
                        break;
                    }
                }
            
                // i reaches tuples.length only when no break happened, meaning every tuple already
                // projects measures. For example, two tuples that both project measures leave i at
                // 2, and status becomes false.
                if( i == tuples.length )
                {
                    status = false;
                    msgStr.append( " The calculation does not contain any MDXTuple node" );
                    msgStr.append( notProjectingMeasures );
                }
                
            }
            else
            {
                status = false;
                msgStr.append( " The calculation does not contain MDXTuple nodes." );   
            }

        }
      
        // The message combines the definition-type sentence with the tuple finding, so the trace
        // shows which check decided the result.
        traceNodeCondition(status, msgStr.toString(), trace);
        
        return status;
    }    
}
