package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import java.util.HashSet;

/**
 * Transformation that removes the masterDetailLink elements
 * 
 */
public final class RemoveV5MasterDetailLink extends Transformation
{

   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public RemoveV5MasterDetailLink()
   {
      mName = "Remove V5 Master Detail Link node.";
      mPassNumbers = new int[]{
         12
      };
      mTypes = new int[]{
         V5NodeTypeEnum.MASTERDETAILLINK
      };
   }

   /**
    * Detach the masterDetailLink node(s).
    *
    * @param node The masterDetailLink node
    * @param environment The planning environment
    */
   public void apply(
      IXQEQueryNode node,
      PlanningEnvironment environment)
   {
      // Mark the QRDs referenced by the detail contexts as detail queries.
      IXQEQueryNode [] mdnodes = 
        node.getDescendantsOfType(V5NodeTypeEnum.DETAILCONTEXT, false);
      
      // Set of detail QRD names already handled, so a name shared by several detail contexts
      // triggers the query-set scan only once.
      HashSet<String> detailRefQRDList = new HashSet<String>();
      
      for (IXQEQueryNode mdnode : mdnodes)
      {
         String name = 
            (String) mdnode.getPropertyValue("refQueryResultDefinition");
         if (!detailRefQRDList.contains (name))
         {
            detailRefQRDList.add(name);
            // now find the corresponding qrds under the v5 query set
            IXQEQueryNode qset = 
               node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            // Only the first query result definition whose name matches is flagged; later ones
            // with the same name are left unchanged.
            IXQEQueryNode [] qrds = 
               qset.getDescendantsOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
            for (int i = 0; i < qrds.length; i++)
            {
               String qname = (String) qrds[i].getPropertyValue("name");
               // Matching is exact and case-sensitive; a QRD without a name property would fail
               // here with a null pointer.
               if (qname.compareTo(name) == 0)
               {
                  qrds[i].setPropertyValue("isDetailQuery", "true");
                  break;
               }
            }
         }
      }
      
      // The link is detached only after the flags are set, because the detail contexts are read
      // from its own subtree.
      node.detach();
   }
}
