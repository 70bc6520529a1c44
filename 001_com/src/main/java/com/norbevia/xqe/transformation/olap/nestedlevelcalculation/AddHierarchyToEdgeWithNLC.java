package com.norbevia.xqe.transformation.olap.nestedlevelcalculation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * <p>
 * Add a new Hierarchy to the edge containing the Nested Level Calculation
 * </p>
 * <p>
 * Implementation of the transformation: <code>Add a Hierarchy to the Edge with a
 * Nested Level Calculation.</code>.  This transformation applies that:
 * </p>
 * <ol>
 * <li>The hierarchy to add is the measures hierarchy when the query has a single edge
 * and does not reference measures, otherwise an unreferenced hierarchy of the query.
 * <li>The found hierarchy is added as a projected hierarchy on the edge so that the
 * nested level calculation can be moved to it.
 * <li>Only calculations previously flagged as Nested Level Calculations are handled.  See
 * FlagNestedLevelCalcs Transformation.
 * </ol>
 * 
 * @see FlagNestedLevelCalcs
 */
public final class AddHierarchyToEdgeWithNLC extends Transformation
{
   /**
    * Constructor
    */
    public AddHierarchyToEdgeWithNLC()
    {
        mName = "Add a Hierarchy to the Edge with a Nested Level Calculation.";

        // All three nested level calculation transformations run in pass 24 on nodes of type 1013,
        // the calculated member references this code casts the node to.
        mPassNumbers = new int[] {24};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    /**
     * Implementation of abstract method apply().
     * 
     * @param node
     *            The MDXCalculatedMemberReference node.
     * @param planningEnv
     *            The planning environment.
     */
    final public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) node;
        // The node is assumed to sit under a query and an edge; passesNodeCondition rejects
        // references with no edge ancestor before apply runs.
        MDXQuery query = (MDXQuery) node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        AbstractMDXNode parent = (AbstractMDXNode) node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        IHierarchy hierForAdding = null;
        
        MDXEdge[] edges = query.getEdges();
        IHierarchy measuresHier = query.getReferencedCube().getMeasuresHierarchy();
        // This hierarchy choice must stay identical to the one in passesNodeCondition, which has
        // already checked that the result is not null.
        if ( edges.length == 1 && 
             !query.getReferencedHierarchiesOnEdgesAndDimLine().contains(measuresHier) )
        {
            hierForAdding = measuresHier;
        }
        else                     
        {       
            hierForAdding = query.getUnreferencedHierarchy();
        }
        
        // If the edge does not project the calculation directly, the hierarchy is added at the
        // highest ancestor that still projects it, so the filler lands next to the projected part
        // only.
        if (!parent.isProjectedDescendant((AbstractMDXNode) node))
        {
            // climb to the highest ancestor that still projects the calculation
            parent = (AbstractMDXNode) node;
            AbstractMDXNode grandParent = (AbstractMDXNode) parent.getParent();
            // The climb stops at the first ancestor that no longer projects its child; a null
            // parent before that point would fail on the next isProjectedDescendant call.
            while (grandParent.isProjectedDescendant(parent))
            {
                parent = grandParent;
                grandParent = (AbstractMDXNode) grandParent.getParent();
            }
        }
        
        // The same node is passed as both parent and root: root stays fixed through the recursion
        // and decides which children count as projected.
        addProjectedHierarchy(nodeFactory, parent, hierForAdding, query, 
                              parent, calcRef, planningEnv);
        
        
        // This is an internal error
        if (Util.getHierarchyToMoveTheCalculationTo((MDXCalculatedMemberReference)node) == null)
        {
            node
                    .throwInternalError("Error creating a hierarchy to move the nested level calculation to.");
        }

    }
    
    /**
     * Add the given hierarchy as a projected hierarchy below the given node.
     * @param  nodeFactory       The node factory.
     * @param  parent            The <code>AbstractMDXNode</code> whose children are examined.
     * @param  hierForAdding     The <code>IHierarchy</code> to add.
     * @param  query             The <code>MDXQuery</code>.
     * @param  root              The node whose projected descendants receive the hierarchy.
     * @param  calcRef           The nested level calculation.
     * @param  planningEnv       The <code>PlanningEnvironment</code>.
     */
    
    private void addProjectedHierarchy(IXQENodeFactory nodeFactory,
                    AbstractMDXNode parent, IHierarchy hierForAdding,
                    MDXQuery query, AbstractMDXNode root, 
                    MDXCalculatedMemberReference calcRef, 
                    PlanningEnvironment planningEnv)
    {
        
        MDXHierInfo pHierInfo = parent.getHierarchyInfo();
        
        // Stopping here keeps the recursion from adding a second filler when an enclosing node
        // already projects the hierarchy.
        if (pHierInfo.projectsHierarchy(hierForAdding))
        {
	        // the hierarchy is already available.
            return;	
        }
        
        
        IXQEQueryNode[] expressions = parent.getChildren();
        for (int i = 0; i < expressions.length; i++)
        {
	        // Look to see what projects this hierarchy.
            AbstractMDXNode expression = (AbstractMDXNode) expressions[i];

            // Only the first child of a type 1027 group is examined; the group's other children
            // are left unchanged.
            if ((parent.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) &&
            	   (i == 0) )
            {	            		   	               
                // A group with more than one child is skipped entirely in this branch.
                if (parent.getNumberChildren() == 1)
                {
                    /* 
                     * When the group projects the calculation, or its first child is a set
                     * of tuples and members only, descend into the first child.
                     * Otherwise add a new group holding a set with the filler member.
                     */
                	if ( parent.isProjectedDescendant(calcRef) || 
                			(expression.isOfCategory(OLAPNodeTypeEnum.MDX_SET) && (expression.getNumberChildren() > 0) &&
                	   (expression.getNumberChildren() == (expression.getNumberChildrenOfCategory(OLAPNodeTypeEnum.MDX_TUPLE) +
                	   							expression.getNumberChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) )))
                	{
                		addProjectedHierarchy(nodeFactory, (AbstractMDXNode)parent.getChild(0), 
                				 hierForAdding, query, root, calcRef, planningEnv);	
                	}
                	else
                	{
                	   IXQEQueryNode filler = 
                			   buildFillerMember(nodeFactory, hierForAdding, query, planningEnv);
                   
                	   MDXSet newSet = (MDXSet) nodeFactory
                	      .createNode(OLAPNodeTypeEnum.MDX_SET);
                	   newSet.addChild(filler);
                   
                	   CogMDXGroup newExpn = (CogMDXGroup) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                	   newExpn.addChild(newSet);
                   
                	   // The new group is appended after the existing first child, giving the
                	   // original group two children.
                	   parent.addChild(newExpn);
                	}
                    
                }
            }
            else if (root.isProjectedDescendant(expression) && 
                (parent.getType() != OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION || i != 0))
            {
                if (expression.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                {
                    // descend into the only child, or into the second child
                    if (expression.getNumberChildren() == 1)
                    {
                        addProjectedHierarchy(nodeFactory, (AbstractMDXNode) expression.getChild(0),
                                hierForAdding, query, root, calcRef, planningEnv);
                    }
                    else
                    {
                        // With two or more children, only the second child is followed.
                        addProjectedHierarchy(nodeFactory, (AbstractMDXNode) expression.getChild(1),
                                hierForAdding, query, root, calcRef, planningEnv);
                    }
                }
                else if (expression.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                {
	                // nested group
                    if (expression.getNumberChildren() == 2)
                    {
                    	AbstractMDXNode leftXJoinChild = (AbstractMDXNode)expression.getChild(0);
                    	
                    	// If the left child projects an unbalanced compensation, add the hierarchy
                    	// under that compensation as well.
                    	List<IXQEQueryNode> leftChildTNodeComps = 
                    		leftXJoinChild.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION, true);
                    	// Only the first 1113 descendant found, in document order, is considered.
                    	if( !leftChildTNodeComps.isEmpty() )
                    	{
                    		boolean projectsCalc = 
                    			leftXJoinChild.isProjectedDescendant((AbstractMDXNode)leftChildTNodeComps.get(0));
                    		if( projectsCalc )
                    		{
                    			TNodeUnbCompensation unbComp = (TNodeUnbCompensation)leftChildTNodeComps.get(0);
                    			addProjectedHierarchy(nodeFactory, unbComp, hierForAdding, query, root, calcRef, planningEnv);
                    		}
                    	}
                    	
                    	
                    }
                    
                    // The nested group itself is also processed, whether or not the compensation
                    // branch ran.
                    addProjectedHierarchy(nodeFactory, expression,
                            hierForAdding, query, root, calcRef, planningEnv);
                    
                }
                else if ( expression.getType() == OLAPNodeTypeEnum.MDX_TUPLE)
                {
                	// add filler member into this.
                	MDXDefaultMember filler =  MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, 
                			hierForAdding);
                	
                	// A tuple only gains one more member, so the hierarchy is appended without any
                	// wrapping.
                	expression.addChild(filler);
                	
                }
                else if (expression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
                {
                	AbstractMDXSet setForFiller = Util.getAncestorSetForMovingTheCalculationToDiffHierarchy((AbstractMDXMember)expression);
                	// The group-with-new-set form is used only when the enclosing set is a
                	// single-child group and the member is not part of a set of calculations;
                	// otherwise the member is wrapped in a tuple.
                	if (setForFiller != null && setForFiller.getType() == OLAPNodeTypeEnum.COGMDX_GROUP && 
                			setForFiller.getNumberChildren() == 1 &&
                			!Util.isInASetOFCalculations((AbstractMDXMember)expression))
                	{
                			CogMDXGroup group = (CogMDXGroup) nodeFactory
       		      	          .createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
            		    	setForFiller.addChild(group);
            		    	
            		    	MDXDefaultMember filler = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierForAdding);
            		    	MDXSet set = MDXBuilder.buildMDXSetExpr(nodeFactory, filler);
            		    	group.addChild(set);
                		    	
            		    	StringBuilder sb = new StringBuilder("defaultMember");
                		    sb.append("_");
                			// The group is tagged with the data item name "defaultMember_".
                			group.setRefDataItemProperty(sb.toString());

                	 }
                	else
                	{	
                		// create a new tuple node.
                        // add a filler default member from the other hierarchy.
                		IXQEQueryNode tupleExpr = nodeFactory
            		       .createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                		// The tuple takes the member's place in the tree, so the member becomes
                		// the tuple's first element and the filler its second.
                		expression.insertParent(tupleExpr);
                		MDXDefaultMember filler = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierForAdding);
                		tupleExpr.addChild(filler);
                	}
                	
                }
                else if (expression.getType() == OLAPNodeTypeEnum.MDX_SET)
                {
                	addProjectedHierarchy(nodeFactory, expression, hierForAdding, 
                			query, root, calcRef, planningEnv);	
                }
            	else if (Util.projectesNLC(expression) &&
                        expression.getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN)
            	{
            		addProjectedHierarchy(nodeFactory, expression, hierForAdding, 
            				query, root, calcRef, planningEnv);
            	}
                else if ((expression.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) || 
                		 (expression.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION))
                {
    	            // descend into the expression.
      	            addProjectedHierarchy(nodeFactory, expression, hierForAdding, 
        			    query, root, calcRef, planningEnv);	
                }
                else if (expression.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                {
                	// nested crossjoin: add the hierarchy under its second term.
                    AbstractMDXSet term2 = (AbstractMDXSet) expression.getChild(1);
                    addProjectedHierarchy(nodeFactory, term2,
                            hierForAdding, query, root, calcRef, planningEnv);	
                    
                }
                else
                {
                	// create a filler member
                	
                	IXQEQueryNode filler = 
                		buildFillerMember(nodeFactory, hierForAdding, query, planningEnv);
                    
                    MDXCrossjoin newProduct = (MDXCrossjoin) nodeFactory
                        .createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                    
                    // A lone member of category 1068 is wrapped in a set first, because the
                    // crossjoin built below takes sets as its terms.
                    if( expression.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE ) )
                    {
                        // wrap the expression in a set first
                        MDXSet setForMember = (MDXSet) nodeFactory
                            .createNode(OLAPNodeTypeEnum.MDX_SET);
                        expression.insertParent(setForMember);
                        expression = setForMember;
                    }
		
                    // crossjoin the expression with a set holding the filler member.
                    expression.insertParent(newProduct);
                    MDXSet setForFillerMember = (MDXSet) nodeFactory
                        .createNode(OLAPNodeTypeEnum.MDX_SET);
                    // add filler member to the set
                    setForFillerMember.addChild(filler);
                    newProduct.addChild(setForFillerMember);
                    
                }
                
            }

        }

    }
    
    /**
     * Build a dummy member that we can add to an expression.
     * 
     * @param nodeFactory
     *                The node factory.
     * @param hierForAdding
     *                The hierarchy that will be added.
     * @param query
     *                The query
     * @param planningEnv
     *                The planning environment.
     * 
     * @return IXQEQueryNode representing the filler member.
     */
    private IXQEQueryNode buildFillerMember(IXQENodeFactory nodeFactory,
            IHierarchy hierForAdding, MDXQuery query,
            PlanningEnvironment planningEnv)
    {
        // On the measures dimension the filler is a normalization measure rather than a default
        // member.
        if( hierForAdding.getDimension().isMeasuresDimension() )
        {   // create a normalization measure
            return MDXBuilder.buildNormalizationMeasureExpr(nodeFactory, hierForAdding, query);
        }
        else
        {   // create a default member.
            return MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierForAdding);       
        }
    }
    
    
    
    /**
     * Checks whether the edge holding the nested level calculation needs another
     * hierarchy to move the calculation to, and whether such a hierarchy is available.
     * 
     * @param node
     *            The MDXCalculatedMemberReference node.
     * @param planningEnv
     *            The planning environment.
     * @return true if a hierarchy should be added to the edge.
     */
   
    public final boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment planningEnv)
    {   
        XQETrace trace = planningEnv.getTrace();
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
        
        
        // A reference whose hierarchy differs from the one recorded by FlagNestedLevelCalcs has
        // already been moved, so it is not processed again.
        if (calcRef.getPropertyValue("originalHierarchy") != null &&
        	!calcRef.getPropertyValue("originalHierarchy").equals(calcRef.getHierarchy())) 
        {
        	// The calculated member hierarchy has already been changed.
            traceNodeCondition(false, "The calculated member hierarchy has been change already.", trace);
            return false;
        }
        if (!calcRef.getDefinition().isNestedLevelCalc())
        {
            traceNodeCondition(false, "The calculated member is not a grouped nested level expression.", trace);
            return false;
        }
            

        MDXEdge edge =  (MDXEdge) calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        
        if (edge == null)
        {
            traceNodeCondition(false, "The calculation is not defined on an edge.", trace);
            return false;// the calculation is not on an edge.
        }
        

        // if the nested expression depends on this calculation
        // then we don't want to add a new hierarchy to the edge yet
        if( Util.isNestedExprDependentOnCalc( calcRef ))
        {
        	traceNodeCondition(false, "The nested expression is dependent on this calc.  Do not add a new dimension yet.", trace);
        	return false;
        }    	
        
        // Don't add the hierarchy if there is already a default member on some
        // different hierarchy.
        if( Util.getHierarchyToMoveTheCalculationTo((MDXCalculatedMemberReference)node) != null)
        {
            traceNodeCondition(false, "There is already a default member on a different hierarchy to move the calculated member to.", trace);
            return false;

        }
          
        if (!edge.isProjectedDescendant((AbstractMDXNode) node))
        {
            // the calculation is not on the projected part of the edge.
            traceNodeCondition(false, "Calculation is not a projected descendant of the edge.", trace);
		    return false;
        }
        
        MDXQuery query =  (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy hierForAdding = null;

        MDXEdge[] edges = query.getEdges();
        IHierarchy measuresHier = query.getReferencedCube().getMeasuresHierarchy();
        // This must match the hierarchy choice in apply.
        if ( edges.length == 1 && 
             !query.getReferencedHierarchiesOnEdgesAndDimLine().contains(measuresHier))
        {
            hierForAdding = measuresHier;
        }
        else                     
        {       
            hierForAdding = query.getUnreferencedHierarchy();
        }
        
        if (hierForAdding == null)
        {
	        // There are no unreferenced hierarchies available, cannot add a hierarchy to the edge.
            traceNodeCondition(true, "The are no unreferenced hierarchies available, cannot add a hierarchy to the edge.", trace);
            return false;
        }
        else
        {
            // The edge needs another hierarchy to move the nested level calculation to.
            traceNodeCondition(true, "The edge needs another hierarchy to move the nested level calculation to.", trace);
            return true;
        }
        
    }
}
