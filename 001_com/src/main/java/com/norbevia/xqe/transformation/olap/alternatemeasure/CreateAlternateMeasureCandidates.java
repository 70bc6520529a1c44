package com.norbevia.xqe.transformation.olap.alternatemeasure;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAlternateMeasure;
import com.norbevia.xqe.ast.olap.TNodeNestedLevelCalcReplacement;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.intersecting_wds.IntersectingWDSUtil;
import com.norbevia.xqe.transformation.olap.util.CollectMeasuresIntersectingWithProjCalcUtil;
import com.norbevia.xqe.transformation.olap.util.CollectTreeNodesForCondition;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Complete a set of Alternate Measure Candidate Nodes such that the correct
 * measure can be chosen easily in subsequent transformations.
 * 
 * 
 */
@SuppressWarnings("nls")
public final class CreateAlternateMeasureCandidates extends Transformation
{
	/**
	 * Constructor to set name, pass number, and type for rule.
	 * 1013 is the level calculation reference
	 */
    public CreateAlternateMeasureCandidates()
    {
        mName = "Creates the Alternate Measure Candidate Nodes.";
        mPassNumbers = new int[]{25};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }
    
    /**
     * Add in nested level calculation replacement nodes and Alternate Measure Candidate Nodes.
     * 
     * @param theNLCalcReferenceNode the nested level calculation reference node.
     * @param environment PlanningEnvironment
     */
    @Override
    public void apply(IXQEQueryNode theNLCalcReferenceNode, PlanningEnvironment environment)
    {  
    	final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
    	// The rule is registered only for type 1013, so the incoming node is always a calculated
    	// member reference.
    	final MDXCalculatedMemberReference nlNodeCalc = ((MDXCalculatedMemberReference)theNLCalcReferenceNode);
    	final IHierarchy calcHierarchy = nlNodeCalc.getHierarchy();
    	
    	// Find the intersecting projected measures and the intersecting projected calcs references
    	final MDXQuery mdxQuery =
    		(MDXQuery)theNLCalcReferenceNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    	
    	final Set<AbstractMDXMember> intersectingMeasures = new HashSet<AbstractMDXMember>();  	
    	CollectMeasuresIntersectingWithProjCalcUtil.
				addProjMeasuresIntersectingWithRefToCalcDef(nlNodeCalc.getDefinition(), mdxQuery, intersectingMeasures);
    	
    	final Set<IXQEQueryNode> intersectingCalcRefs = new HashSet<IXQEQueryNode>();
    	CollectTreeNodesForCondition.getProjectedReferenceForDiffHierarchy(intersectingCalcRefs,mdxQuery,calcHierarchy);
    	
    	final Map<IHierarchy, List<MDXCalculatedMemberReference>> mapCalcByHier =
    		new HashMap<IHierarchy, List<MDXCalculatedMemberReference>>();
    	
    	for (Iterator<IXQEQueryNode> itCalcRef = intersectingCalcRefs.iterator(); itCalcRef.hasNext();)
    	{
    		final MDXCalculatedMemberReference currCalc = (MDXCalculatedMemberReference)itCalcRef.next(); 
    		// Only calcs solved at or before the nested level calc, or where both sit within a
    		// detail calc, can form an alternate candidate with it.
    		if (currCalc.getSolveOrder() <= nlNodeCalc.getSolveOrder() ||
    				(IntersectingWDSUtil.isWithinDetailCalc(currCalc) && IntersectingWDSUtil.isWithinDetailCalc(nlNodeCalc)))
    		{
		        // Calcs are grouped by hierarchy so each hierarchy contributes at most one calc to
		        // any one candidate.
		        List<MDXCalculatedMemberReference> currCalcList = mapCalcByHier.get(currCalc.getHierarchy());
		        if (currCalcList == null)
		        {
		            currCalcList = new ArrayList <MDXCalculatedMemberReference>();
		        }
		        currCalcList.add(currCalc);
		        mapCalcByHier.put(currCalc.getHierarchy(), currCalcList);   
    		}
    	}

	    // Create the tnode for the nested calc replacement and the alternate measure candidates.
    	final TNodeNestedLevelCalcReplacement tNode =
    		(TNodeNestedLevelCalcReplacement)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT);  
	           
    	final List<TNodeAlternateMeasure> tNodeAlternateMeasures = new ArrayList<TNodeAlternateMeasure>();  
    	   	
    	for (Iterator <AbstractMDXMember> itMeasure = intersectingMeasures.iterator(); itMeasure.hasNext();)
    	{
    		final AbstractMDXMember intersectingMeasure = itMeasure.next();
    		final TNodeAlternateMeasure tNodeAltMeasure = 
    			(TNodeAlternateMeasure)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_ALTERNATE_MEASURE);   	  
            tNodeAltMeasure.setNLCalcReference(nlNodeCalc);      
            tNodeAltMeasure.setMeasure(intersectingMeasure);
            tNodeAltMeasure.setNLCalcReplacement(tNode);
            tNodeAlternateMeasures.add(tNodeAltMeasure);         	
    	}
    	
        final Set<IHierarchy> hierSet = mapCalcByHier.keySet();
        for (Iterator <IHierarchy> itHier = hierSet.iterator(); itHier.hasNext();)
        {
            // The snapshot keeps candidates copied in this hierarchy from being extended again by
            // another calc of the same hierarchy, while later hierarchies still see them.
            final List<TNodeAlternateMeasure> listcopy = new ArrayList<TNodeAlternateMeasure>();
            listcopy.addAll(tNodeAlternateMeasures);
            
        	final IHierarchy currHier = itHier.next();
    	    List<MDXCalculatedMemberReference> currCalcList = mapCalcByHier.get(currHier);
            for(Iterator<MDXCalculatedMemberReference> it = currCalcList.iterator();it.hasNext();)
            {
            	MDXCalculatedMemberReference intersectingCalcRef = it.next();
            	if (!areIntersectingCalcRef(nlNodeCalc, intersectingCalcRef))
            	{
            		continue;
            	}
        		// Each candidate from earlier hierarchies is copied, not changed, so the shorter
        		// combination stays as a candidate of its own.
        		for (Iterator <TNodeAlternateMeasure> itAltMeasure = listcopy.iterator(); itAltMeasure.hasNext();)
        		{      
                    final TNodeAlternateMeasure currTNode = itAltMeasure.next();  
                    final List <MDXCalculatedMemberReference> currIntersecCalcRefs = currTNode.getIntersectingCalcs();
                    
                    // A candidate with no calcs yet always takes the calc; otherwise every calc it
                    // already holds must intersect the new one.
                    if (currIntersecCalcRefs != null && !currIntersecCalcRefs.isEmpty())
                    {
	                    final Iterator <MDXCalculatedMemberReference> itcurrIntersecCalcRef = currIntersecCalcRefs.iterator();
	                    boolean doNotAdd = false;
	                    while (itcurrIntersecCalcRef.hasNext())
	                    {      
	                        final MDXCalculatedMemberReference currIntersecCalcRef = itcurrIntersecCalcRef.next();    
	                        // Once a calc fails to intersect, the flag stays set; the remaining
	                        // ones are still walked but cannot clear it.
	                        doNotAdd = doNotAdd || !areIntersectingCalcRef(intersectingCalcRef, currIntersecCalcRef);
	                    }
	                    if (doNotAdd)
	                    {
	                    	continue;
	                    }
                    }
                    
                    // The copy is assumed to carry the measure, the reference, the replacement
                    // node and the calcs so far, and then gains the new calc.
                    final TNodeAlternateMeasure tNodeAltMeasure = (TNodeAlternateMeasure)nodeFactory.copyNode(currTNode);
                    tNodeAltMeasure.setIntersectingCalc(intersectingCalcRef);
                    tNodeAlternateMeasures.add(tNodeAltMeasure);         	
            	}	                   
            }
        }

        // Insert every alternate measure candidate after its measure in the parent set.
        for (Iterator <TNodeAlternateMeasure> itAltMeasure = tNodeAlternateMeasures.iterator(); itAltMeasure.hasNext();)
        {
        	final TNodeAlternateMeasure currTNodeAMC = itAltMeasure.next();
     		final AbstractMDXMember currMeasure =  currTNodeAMC.getMeasure();
      		final MDXSet currMeasureSet = getParentMDXSet(currMeasure, nodeFactory);
      		// Candidates are added in creation order right after the measure, so each later one
      		// lands nearer the measure than the ones before it.
      		currMeasureSet.addChildAfterNode(currTNodeAMC, currMeasure);
        }	
        
        final MDXCurrentMember currentMember =
            MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, calcHierarchy);

        // The current member of the calc's hierarchy stands in for the calc and keeps its v5
        // details and unique name, so later steps can still report it as the calc.
        currentMember.setNLCReplacement(true);
        // carry over the v5 properties of the calculation
        currentMember.setIsV5CalculatedMember(nlNodeCalc.isV5CalculatedMember());
        currentMember.setV5Name(nlNodeCalc.getDefinition().getV5Name());
        currentMember.setV5Caption(nlNodeCalc.getDefinition().getV5Caption());
        currentMember.setOriginalMUN(nlNodeCalc.getUniqueName());
      
        tNode.addChild(currentMember);
        tNode.setNLCalcReference(nlNodeCalc);
        // The exchange must come before the add: the reference first gives its place in the tree
        // to the replacement node, then becomes its second child. That pair of children is what
        // the detach rule checks for, and a parent of type 1171 stops this rule from running on
        // the reference again.
        theNLCalcReferenceNode.exchange(tNode);
        tNode.addChild(theNLCalcReferenceNode);
    }
    
    private boolean areIntersectingCalcRef(final MDXCalculatedMemberReference calcRef, final MDXCalculatedMemberReference intersectingCalcRef)
    {    	
    	final MDXEdge mdxEdge = (MDXEdge)calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    	final MDXEdge intersecCalcEdge = (MDXEdge)intersectingCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    	// References on different edges always intersect; on the same edge the edge itself
    	// decides.
    	if (mdxEdge != intersecCalcEdge)
    	{
    		return true;
    	}  	
    	// This is only reached when both edges are the same, so a null edge here means neither
    	// reference has one.
    	return mdxEdge.areIntersectingProjDescendants(intersectingCalcRef, calcRef);
    }
    
    
    /**
     * Gets the parent MDXSet node for the given {@linkplain IXQEQueryNode}. The documented
     *     implementation assumes the parent node of the supplied {@linkplain IXQEQueryNode} is a
     *     {@linkplain MDXSet} node, an MDXTuple node, or a node that cannot be
     *     contained in a {@linkplain MDXSet} or MDXTuple node. Code should be altered
     *     as necessary if this assumption is broken.
     * 
     * @param node the {@linkplain IXQEQueryNode} to get the MDXSet node for
     * @param nodeFactory the {@linkplain IXQENodeFactory} for creating new nodes if necessary
     * @return the MDXSet node for the given {@linkplain IXQEQueryNode}
     */
    private MDXSet getParentMDXSet(final AbstractMDXMember node,
            final IXQENodeFactory nodeFactory)
    {
        // A measure inside a tuple is lifted to the tuple's parent; any other parent is an
        // internal error.
        AbstractMDXNode parentSet = (AbstractMDXNode)node.getParent();
        IXQEQueryNode tuple = null;
        if (parentSet.getType() != OLAPNodeTypeEnum.MDX_SET)
        {
            if (parentSet.getType() == OLAPNodeTypeEnum.MDX_TUPLE)
            {
                tuple = parentSet;
                parentSet = (AbstractMDXNode)tuple.getParent();
            }
            else
            {
                parentSet.throwInternalError("!= " + "OLAPNodeTypeEnum.MDX_SET && != " +
                                "OLAPNodeTypeEnum.MDX_TUPLE");
            }
            // A parent MDXSet node was not found, one must be added
            if (parentSet.getType() != OLAPNodeTypeEnum.MDX_SET)
            {
                parentSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
                if (tuple != null)
                {
                    tuple.insertParent(parentSet);
                }
                else
                {
                    node.insertParent(parentSet);
                }
            }
        }
        return (MDXSet)parentSet;
    }
   
    
    /**
     * Returns true if the given query is valid for the transformation.
     * 
     * @param theNLCalcReferenceNode the nested level calculation reference node.
     * @param environment PlanningEnvironment
     * @return
     *         <p>
     *         True if the query is valid.
     *         </p>
     *         <p>
     *         False if the query is not valid.
     *         </p>
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode theNLCalcReferenceNode,
            PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        StringBuilder msgStr = new StringBuilder("The node is");

        final IXQEQueryNode mdxQuery = theNLCalcReferenceNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Make sure the MDXQuery node is in place.
        if (mdxQuery == null)
        {
        	// The trace message is built piece by piece so all three outcomes share the same "The
        	// node is" opening.
        	msgStr.append(" "); msgStr.append("not"); msgStr.append(" "); msgStr.append("within a MDXQuery node.");
            status = false;
        }
        // Make sure the MDXEdge node is in place.
        else
        {
        	final MDXEdge mdxEdge = (MDXEdge)theNLCalcReferenceNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            if (mdxEdge == null)
            {
            	msgStr.append(" "); msgStr.append("not"); msgStr.append(" ");msgStr.append("within a MDXEdge node.");
                status = false;
            }
            else
            {
            	msgStr.append(" "); msgStr.append("within both a MDXQuery and a MDXEdge node.");
                status = true;
            }
        }
        traceQueryCondition(status, msgStr.toString(), trace);
        return status;
    }

    /**
     * Returns true if the given node meets all conditions necessary for this transformation.
     * 
     * @param theNLCalcReferenceNode the nested level calculation reference node.
     * @param environment PlanningEnvironment
     * @return
     *         <p>
     *         True if the node meets all necessary conditions.
     *         </p>
     *         <p>
     *         False if the node does not meet all necessary conditions.
     *         </p>
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode theNLCalcReferenceNode,
            PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        // Make sure the node has not been processed already
        if (theNLCalcReferenceNode.getParent().getType() == OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT)
        {
            traceNodeCondition(false, "The node has been processed already.", trace);
            return false;
        }
        
        // Local variables
        String traceMsg = "The target node is not flagged as a nested level calculation.";
        boolean result = false;
        
        // Check if the calculated member is flagged correctly
        final MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)theNLCalcReferenceNode;      	
        // A null definition is not handled here, so every reference that reaches this rule is
        // expected to have one.
        if (calcRef.getDefinition().isNestedLevelCalc())
        {
        	final MDXEdge mdxEdge =
        		(MDXEdge) theNLCalcReferenceNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            // Make sure that the calculated member is projected.
            if (mdxEdge.isProjectedDescendant(calcRef)) 
            {
                traceMsg = "The target node is projected and flagged as a nested level calculation.";
                result = true;
            }
            else
            {
                traceMsg = "The target node is not projected.";
                result = false;
            }
            traceNodeCondition(result, traceMsg, trace);
            return result;       
        }
        else
        {
            traceNodeCondition(result, traceMsg, trace);
            return result;
        }
    }
}
