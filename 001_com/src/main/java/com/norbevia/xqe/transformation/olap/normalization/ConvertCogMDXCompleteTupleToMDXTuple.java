package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.CogMDXCompleteTuple;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;
import java.util.Set;

/**
 * Converts the CogMDXCompleteTuple nodes to MDXTuple nodes by adding the default member of each
 * referenced hierarchy that the complete tuple doesn't already contain.
 */
public final class ConvertCogMDXCompleteTupleToMDXTuple extends Transformation
{

   /**
    * Constructor
    */
   public ConvertCogMDXCompleteTupleToMDXTuple()
   {
      mName = "Convert CogMDXCompleteTuple To MDXTuple.";
      // Runs in pass 20, after the default member passes at pass 5.
      mPassNumbers = new int[]{20};         
      mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE};
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory factory = environment.getNodeFactory();
      MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      // Get the hierarchies referenced on the edges, and on the dimension line unless
      // the complete tuple avoids it.
      Set<IHierarchy> hierarchies ;

      // The avoid flag limits the added default members to hierarchies on the edges only.
      if(((CogMDXCompleteTuple)node).getAvoidDimensionLine())
         hierarchies = mdxQuery.getReferencedHierarchiesOnEdges();
      else
         hierarchies = mdxQuery.getReferencedHierarchiesOnEdgesAndDimLine();

      // Hierarchies already represented in the complete tuple; no default member is added for these.
      List<IHierarchy> hierList = ((CogMDXCompleteTuple)node).getCurrentMemberHierarchies();

      // Called before the loop because it may also mark pushed filters as DMR slicers.
      boolean tagCompleteTupleForDMR = needTagCompleteTupleForDMR(mdxQuery, node);
      
      // Add the hierarchies of the members already in the complete tuple. 
      for(int i = 0 ; i < node.getNumberChildren() ; i++)
      {
         AbstractMDXMember opMDXMember = (AbstractMDXMember)node.getChild(i);
         IHierarchy opHier = opMDXMember.getHierarchy();
         hierList.add(opHier);
      }

      for (IHierarchy hierarchy : hierarchies)
      {
         // When tagging for DMR, the tagDimension gets the tag member below instead of its default member.
         if (tagCompleteTupleForDMR && hierarchy.getDimension().getName().equals("tagDimension"))
            continue;

         // No reason to add the default members for the hierarchies as we have those already.
         if(hierList.contains(hierarchy))
            continue;
         
         node.addChild(MDXBuilder.buildMDXDefaultMemberExpr(factory, hierarchy));
      }
      
      // Add the first member of the cube's tag level to the tuple.
      if (tagCompleteTupleForDMR)
      {
          CubeWrapper cubeWrapper = (CubeWrapper)mdxQuery.getMDXFrom().getCube();
          ILevel tagLevel = cubeWrapper.getTagCompleteTupleLevel();
          // Takes the first member of the tag level; an empty member list throws here.
          IMember mun = tagLevel.getMembers().get(0);
          node.addChild(MDXBuilder.buildMDXBaseMemberExpr(factory, mun.getUniqueName(), tagLevel));
      }
      
      // Exchange the complete tuple node with a new node of type 1069.      
      node.exchange(factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE), true);
   }   
   
   /**
    * Determines whether we need to tag the complete tuple for DMR.  Requires the CompleteTuple
    * node to come from v5 and the query to be a DMR query; then true when any pushed
    * CogMDXDetailFilter is already marked as a DMR slicer or has no dimension in the model.
    * Such filters are marked as DMR slicers.
    * @param mdxQuery --the MDX Query node.
    * @param completeTuple --the CompleteTuple node.
    * @return -- true when we need to tag the complete tuple for DMR.
    */
   protected boolean needTagCompleteTupleForDMR(MDXQuery mdxQuery, IXQEQueryNode completeTuple)
   {
      // See if this complete tuple came from a v5 query
      if(completeTuple.getPropertyValue("FromV5CompleteTuple") != Boolean.TRUE)
         return false;
      
      // Only DMR queries need the tag.
      if(!mdxQuery.isDMR())
         return false;
      
      boolean bNeedToTagCompleteTuple = false;

      // Look for pushed filters that are DMR slicers or whose dimension isn't defined in the model.
      CubeWrapper cubeWrapper = (CubeWrapper)mdxQuery.getMDXFrom().getCube();
      List<CogMDXDetailFilter> pushedFilters = cubeWrapper.getDetailFilters();
      for(CogMDXDetailFilter filter : pushedFilters)
      {
         // Identity test against Boolean.TRUE, as elsewhere; continue keeps looking so further
         // filters still get marked.
         if(filter.getPropertyValue("dmrSlicer") == Boolean.TRUE)
         {
            bNeedToTagCompleteTuple = true;
            continue;
         }
         
         
         IDimension dimension = filter.getDimensionFromModel();
         // Filters whose dimension is found in the model are neither marked nor make the tag
         // needed.
         if(dimension != null)
            continue;
         
         filter.setPropertyValue("dmrSlicer", Boolean.TRUE);
         bNeedToTagCompleteTuple = true;
      }
      
      return bNeedToTagCompleteTuple;
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      node.throwOnInvalidChildCategories();
      
      // throwInternalError is expected to throw; the return after it is not reached in that case.
      if(node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
      {
         node.throwInternalError("Unable to find the ancestor MDXQuery node.");
         return false;
      }
      traceNodeCondition(true, "The child nodes of the CogMDXCompleteTuple node are valid.", trace);
      return true;
   }
}
