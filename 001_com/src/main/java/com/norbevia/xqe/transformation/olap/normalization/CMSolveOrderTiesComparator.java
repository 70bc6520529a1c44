package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The CMSolveOrderTiesComparator is used to compare 2 IXQEQueryNodes that have the
 * same solve order.  It returns the MDX specified order as defined by MDX reference.
 * 
 *  In order to break a solve order tie, the order specified in the query is used. If
 *  the ties involve nodes from a single edge, the order specified on the axis is used. If
 *  the ties involves nodes on multiple edges, the order defined on the dimension line will be
 *  used.
 */
final class CMSolveOrderTiesComparator implements Comparator<IXQEQueryNode>
{
   /**
    * The edge ID dominates the key: edge 1 with 3 group ancestors gives 1003, which sorts after
    * edge 0 with 999. The ordering holds only while the count of group ancestors stays below 1000.
    */
   private static final int EDGE_ID_MULTIPLIER = 1000;

/*
 * Orders by edge ID first, then by the number of ancestor CogMDXGroup nodes.
 */
   public int compare(IXQEQueryNode o1, IXQEQueryNode o2)
   {
      IXQEQueryNode ref1 = findCalcRefOnQRD(o1);
      IXQEQueryNode ref2 = findCalcRefOnQRD(o2);
      
      // findCalcRefOnQRD may return null, and a reference is assumed to have an edge ancestor;
      // either missing raises a NullPointerException here.
      MDXEdge edge1 = (MDXEdge) ref1.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
      MDXEdge edge2 = (MDXEdge) ref2.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
      
      int so1 = ref1.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP).length + (edge1.getEdgeID() * EDGE_ID_MULTIPLIER); 
      int so2 = ref2.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP).length + (edge2.getEdgeID() * EDGE_ID_MULTIPLIER); 
      
      if( so1 > so2)
         return 1;
      else if( so1 < so2)
      {
         return -1;
      }
      else
      {
         return 0;
      }   
   }
   
   /*
    * Given a node, ancestor or self, which may have either the QRD as an
    * ancestor, find a terminal calculation node which has the QRD as an ancestor. This
    * node may be the calcDef itself or some dependency (simple pointer calcs).
    */
   protected static IXQEQueryNode findCalcRefOnQRD(IXQEQueryNode calcDef)
   {
	// Start with the calc Def itself and verify that it has the QRD as an ancestor.
		IXQEQueryNode calcRef = calcDef;
		if(calcDef.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
		{
   		calcRef = findCalcRef((MDXCalculatedMemberDefinition) calcDef);
		}
		
		
      while(calcRef != null  && calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) == null)
      {
      	calcDef = (MDXCalculatedMemberDefinition) calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
      	if(calcDef == null)
      	{
      		// throwInternalError is expected not to return; otherwise the following line would
      		// pass null to findCalcRef.
      		calcRef.throwInternalError("Unable to find the parent calculated member definition.");
      	}
      	calcRef = findCalcRef((MDXCalculatedMemberDefinition) calcDef);
      }
      
      return calcRef;
   }
   
	/*
    * Finds the calc reference that corresponds to the definition
    * passed in.
    */
   protected static MDXCalculatedMemberReference findCalcRef(MDXCalculatedMemberDefinition calcDef)
   {
      // The first reference lying under a definition or an edge is used; references with neither
      // ancestor are ignored, and the order of the list decides which one wins.
      List<MDXCalculatedMemberReference> mdxCMRefs= calcDef.getCalcMemberRefs();

      for(Iterator<MDXCalculatedMemberReference>it=mdxCMRefs.iterator();it.hasNext();)
      {
         MDXCalculatedMemberReference calcRef =it.next();
      	if( calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) != null ||
      	    calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) != null)
      	{
      		return calcRef;
      	}
      }
      
      return null; 
   }
}
