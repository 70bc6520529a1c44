package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasFromGroupBodyHeaderFooter;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasWithinDetailValueSet;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.List;

public final class ConvertV5ValueSetToCogMDXNest extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5ValueSetToCogMDXNest()
    {
        mName = "Convert V5ValueSet To CogMDXNest";
        mPassNumbers = new int[]{3};
        mTypes = new int []{ V5NodeTypeEnum.VALUESET };
    }
/**
* condition : V5DataItemRef
* 
* action    : Convert to CogMDXNEST
* 
*       before
*             V5ValueSet
*               | ( | )
*           V5GroupBody
*               ^
*       -----------------
*       |               |  
*       V5DataItemRef  V5DataItemRef  
* 
*       after
*             V5ValueSet
*               | ( | )
*          CogMDXNest Node
*               ^
*       -----------------
*       |               |
*   CogMDXNest        CogMDXNest
* 
*       refDataItem      refDataItem
*       RSAPIdataItem    RSAPIDataitem
*       | ( | )          | ( | )
*                      -----------
*                      |         |
*   Expr                    Expr        Expr
*/  
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory  = environment.getNodeFactory();
        IXQEQueryNode newNode = null;

        // The group body sits either directly under the value set or under its single sort child;
        // more than one sort child falls back to the value set itself, matching
        // passesNodeCondition.
        IXQEQueryNode nodeGBParent = node;
        IXQEQueryNode[] sortNodes = node.getChildrenOfType( V5NodeTypeEnum.SORT );
        if ( sortNodes.length == 1 )
        {
            nodeGBParent = sortNodes[0];
        }
        // passesNodeCondition has already required exactly one group body under this parent, so
        // index 0 is present.
        V5GroupBody groupbody = (V5GroupBody) nodeGBParent.getChildrenOfType(V5NodeTypeEnum.GROUPBODY)[0];
        // Children come back in order, and that order becomes the nesting depth of the CogMDXNest
        // chain built below.
        IXQEQueryNode[] groupbodyChildren = groupbody.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF); 
        IXQEQueryNode newRoot = null;
        IXQEQueryNode lastChildOnCurrentLevel = null;
        
        // In case of row options over repeater suppression, we need to set the hierarchies of the empty row decorations
        // if they have not been set yet (when trying to suppress hierarchies for example).
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        V5ValueSet valueSet = (V5ValueSet)node;
        RSAPIEdgeRowset rsapiEtSet = (RSAPIEdgeRowset)valueSet.getPropertyValue( "RSAPIEdgeRowset" ); 
        // The decorations are transferred off the value set here, so this runs once per node and
        // they must be re-attached elsewhere or lost.
        List<OLAPEmptyRowDecoration> edgeEmptyDeco = valueSet.transferEmptyRowDecorationsProperty();
        OLAPEmptyRowDecoration decoEdgeHeader = null;
        OLAPEmptyRowDecoration decoEdgeFooter = null;
        
        // If there are some ancestors to either saclar calcs or datasetset aggs / count scenario, the options are still associated to the MDXQuery instead of the edge, we don't need
        // to deal with them here
		boolean isDataSetScenario = node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_AGGREGATE) != null
		|| node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_COUNT) != null;
        if (!isDataSetScenario)
        {
            // The row options will be documented already, we need to change the scope of the options under the edge
        	// Let's first move up again to be sure that we find the query reference...
        	IXQEQueryNode temp = mdxQuery.getParent();
        	// Climbs while both the node and its parent share category 601008, stopping at the
        	// topmost of a run so each decoration wraps the whole chain.
        	while (temp.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)
        			&& temp.getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        	{
    			temp = temp.getParent();
        	}
        	
            if (edgeEmptyDeco != null)
            {
            	for (OLAPEmptyRowDecoration deco: edgeEmptyDeco)
                {
                	// Each insertParent wraps the current top, so later decorations in the list
                	// end up above earlier ones.
                	temp.insertParent(deco); 
                	
                	// If several decorations share a subtype, the last one in the list wins.
                	if (deco.getSubType() == OLAPEmptyRowDecoration.GROUPHEADER)
                	{
                		decoEdgeHeader = deco;
                	}
                	if (deco.getSubType() == OLAPEmptyRowDecoration.GROUPFOOTER)
                	{
                		decoEdgeFooter = deco;
                	}
                }
            }
        }

        for ( IXQEQueryNode dataItemRef : groupbodyChildren )
        {
            // Convert V5DataItemRef to CogMDXNest
            V5DataItemRef v5DataItemRef = (V5DataItemRef) dataItemRef;            
            String refDataItemName = (String)v5DataItemRef.getPropertyValue("refDataItem");
            
            CogMDXNest cogMDXNest = (CogMDXNest)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_NEST);
            cogMDXNest.setRefDataItemProperty( refDataItemName );
            RSAPIDataItem rsapiDataItem = (RSAPIDataItem) dataItemRef.getPropertyValue( "RSAPIRefDataItem" );
            cogMDXNest.setRSAPIDataItem( rsapiDataItem );
            // Read from the node on every iteration; it is the same value already held in
            // rsapiEtSet.
            cogMDXNest.setRSAPIEdgeRowset( (RSAPIEdgeRowset)node.getPropertyValue( "RSAPIEdgeRowset" ) );
            
            IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet( v5DataItemRef.getChild(0), OLAPNodeTypeEnum.MDX_SET);
            // The caption is set only when an edge rowset exists, the unwrapped child is a
            // calculated member reference, and the ref is not under a V5Edge ancestor.
            if ( rsapiEtSet != null
                    && child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                    && v5DataItemRef.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) == null )
            {
                MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) child;
                // In the case that we wrap up the calcRef to get the context filter,
                // set the caption for the deepest calcRef
                calcRef.setV5Caption( refDataItemName );
            }                            
            // Moving the ref under the new nest before extracting keeps its expression subtree
            // attached to the nest.
            v5DataItemRef.move( cogMDXNest );
            v5DataItemRef.extract();
            
            // The first ref becomes the root; each later ref is added as the only child of the
            // previous one, so three refs A, B, C give A over B over C.
            if ( newNode == null)
            {
                newNode = cogMDXNest;
                newRoot = newNode;
                lastChildOnCurrentLevel = newNode;
            }
            else // we have more than 1 dataItemRef.
            {
                lastChildOnCurrentLevel.addChild(cogMDXNest);
                lastChildOnCurrentLevel = cogMDXNest;
            }
            
            // Only the first nest whose first set hierarchy is non-null fills an unset header or
            // footer hierarchy; later nests never overwrite it.
            if (decoEdgeHeader != null && decoEdgeHeader.getHierarchy() == null)
            {
            	decoEdgeHeader.setHierarchy(cogMDXNest.getFirstSetHierarchy());
            }
            if (decoEdgeFooter != null && decoEdgeFooter.getHierarchy() == null)
            {
            	decoEdgeFooter.setHierarchy(cogMDXNest.getFirstSetHierarchy());
            }
            
            copyContextFromRefDataItem( node, refDataItemName, cogMDXNest );
        }    

        // exchange
        nodeGBParent.exchangeChildNode( groupbody, newRoot, true );
    }
    
    /**
     * Copies context names from the referenced query's data item, found by name through the
     * MDXQuery's refQuery property.
     */
    private void copyContextFromRefDataItem( IXQEQueryNode node, String refDataItemName, AbstractMDXSet abstractMDXSet )
    {
        MDXQuery mdQuerySpec = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Without an MDXQuery ancestor there is no referenced query to look up, so the set keeps
        // no context names.
        if ( mdQuerySpec == null ) return;
            
        // copy the context from the referenced data item to the new CogMDXNest
        String refQueryName = mdQuerySpec.getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Selection v5Selection = v5QuerySet.getV5Query(refQueryName).getV5Selection();
        V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
        if (v5DataItem == null)
        {
            node.throwInternalError("Failed to get referenced data item.");
        }
        
        String[] contextMetadataItems = v5DataItem.getContextProperty();
        // Null or empty context leaves the set untouched rather than setting an empty array.
        if (contextMetadataItems == null || contextMetadataItems.length == 0) return;
        abstractMDXSet.setContextNames( contextMetadataItems );        
    }
    
    public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        if ( false == super.passesQueryCondition(node, environment) )
        {
            return false;
        }
       
        V5ValueSet valueSet = (V5ValueSet)node;
        // The trace messages say the opposite of the test: the rule passes only when
        // isReportSummary returns null.
        if ( null == valueSet.isReportSummary() )
        {
            traceQueryCondition( true, "The V5ValueSet node 'isReportSummary' property has been set.", environment.getTrace() );
            return true;
        }
        else
        {
            traceQueryCondition( false, "The V5ValueSet node 'isReportSummary' property has not been set.", environment.getTrace() );
            return false;
        }
    }
    
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();

        // A value set that itself carries refDataItem is not converted here.
        if ( node.getPropertyValue( "refDataItem" ) != null )
        {
            traceNodeCondition( false, "The V5ValueSet node has a refDataItem property.", trace );
            return false;
        }
        
        IXQEQueryNode nodeGBParent = node;
        IXQEQueryNode[] sortNodes = node.getChildrenOfType( V5NodeTypeEnum.SORT );
        if ( sortNodes.length == 1 )
        {
            nodeGBParent = sortNodes[0];
        }
        IXQEQueryNode[] groupbody = nodeGBParent.getChildrenOfType(V5NodeTypeEnum.GROUPBODY); 
        if ( groupbody.length != 1 )
        {
            traceNodeCondition( false, "The V5ValueSet node does not have a single V5GroupBody child node.", trace );
            return false;
        }

        // check if this valueSet contains replicas within detail rows.
        if ( groupbody.length == 1 && node.getAncestorOfType( V5NodeTypeEnum.EDGE ) != null )
        {
            if ( RemoveReplicasWithinDetailValueSet.nodeCondition( node, null ) )
            {
                traceNodeCondition( false, "Apply first RemoveReplicasWithinDetailValueSet.", trace );
                return false;
            }
            
            V5ValueSet valueSetContext = (V5ValueSet)node.getAncestorOfType( V5NodeTypeEnum.VALUESET );
            if ( valueSetContext != null )
            {
                // Every enclosing value set must already have an MDX node as first child, so outer
                // sets convert before inner ones.
                for ( ; valueSetContext != null; valueSetContext = (V5ValueSet)valueSetContext.getAncestorOfType( V5NodeTypeEnum.VALUESET ) )
                {
                    if ( ! valueSetContext.getChild(0).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_NODE ) )
                    {
                        traceNodeCondition( false, "Ancestor value set set is not an AbstractMDXNode.", trace );
                        return false;
                    }
                }
            }
            
            if ( RemoveReplicasFromGroupBodyHeaderFooter.queryCondition( groupbody[0], environment, null ) 
                 && RemoveReplicasFromGroupBodyHeaderFooter.nodeCondition( groupbody[0], null ) )
            {
                traceNodeCondition( false, "Apply first RemoveReplicasFromGroupBodyHeaderFooter.", trace );
                return false;
            }
        }

        
        V5GroupBody v5Groupbody = (V5GroupBody) groupbody[0];
        IXQEQueryNode[] dataItemRefs = v5Groupbody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
        if ( dataItemRefs.length == 0 )
        {
            traceNodeCondition( false, "The V5GroupBody child node does not have any V5DataItemRef children.", trace );
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        boolean isListReport = mdxQuery.isListReport();
        
        for ( int idx = 0; idx < dataItemRefs.length; ++idx )
        {
            IXQEQueryNode child = dataItemRefs[idx].getChild(0);
            if ( dataItemRefs[idx].getNumberChildren() != 1 || ! child.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ))
            {
                traceNodeCondition( false, "The V5 DataItemRef has invalid expression.", trace );
                return false;
            }
            
            MDXHierInfo hi = ((AbstractMDXNode)child).getHierarchyInfo();
            // Each ref must project exactly one hierarchy; anything else aborts planning with an
            // unsupported-query exception rather than deferring.
            if (  hi.getNumProjectedHierarchies() != 1 )
            {
                String param = ((V5DataItemRef)dataItemRefs[idx]).getDataItemRefProperty();
                throw new XQEOlapUnsupportedQueryException( XQEMessageKeys.PLN_UnsupportedMultidimensionalDataItem, param );
            }
            
            IHierarchy hier =hi.getProjectedHierarchy(0);
            
            // The measure dimension usually only contain member expressions, which would be interpreted as list properties by XEV.  However it is ok if 
            // the expression is a set expression since by defining the report item as a set we are making clear we are not attempting to use the list property semantics.
            if ( hier.isShell() || ! isListReport )
                continue;
            
            // If in a list report the measures dimension for a given data item is in a set context, then the data item would be interpreted as a query measure.
            // It is thus projected at the report level and appears in the detail section (XEV semantics).  This is an unsupported use case not available in the UI.
            if ( hier.getDimension().isMeasuresDimension() ) 
            {
                // get the child expression "on set"
                child = V5ToCogMDXUtilities.getChildOverSet(child, OLAPNodeTypeEnum.MDX_SET);
                // We have a set expression for the measures dimension over a list report.  
                if ( ! child.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER ) )
                {
                    traceNodeCondition( false, "The projected expression is a set expression for the measure dimension over a list report.", trace );
                    return false;
                }
            }
        }
        
        // Check the groupheader/footer nodes to see if the empty querySetNodes were processed first 
        // before the refDataItems are removed for them
        int[] types = new int [] {V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER};
        IXQEQueryNode[] groupHeaderFooterNodes = nodeGBParent.getChildrenOfTypes(types);  
        // An empty group header or footer defers this transformation until it has been processed.
        for ( int i = 0; i < groupHeaderFooterNodes.length; i++ )
        {
            IXQEQueryNode[] dRefs = groupHeaderFooterNodes[i].getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);            
            if ( dRefs.length == 0 )
            {
                traceNodeCondition( false, "wait for empty groupHeader/Footer to be processed first.", trace);
                return false;
            }
        }
        
        traceNodeCondition( true, "The V5GroupBody child node has at least one V5DataItemRef child node.", trace );
        return true;
    }
    

}
