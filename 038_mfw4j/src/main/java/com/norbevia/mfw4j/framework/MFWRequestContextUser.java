/*
 * Adds per-user security state to the request context, kept per cluster, and answers whether a
 * model object may be seen or used. Callers pass node objects to the add methods, which copy each
 * node's refobj values into one cluster's include, role-based include, hide or exclude, or base
 * view hide set. Other setters mark clusters as having role-based or base view rules.
 * isObjectVisibleBySecurityViews checks only the include set, while
 * isObjectAccessibleBySecurityViews applies the role-based and base view rules through
 * isObjectAccessible. The calculated-cluster set lets callers track which clusters they have
 * already filled; neither query reads it.
 */
package com.norbevia.mfw4j.framework;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MFWRequestContextUser extends MFWRequestContext
{   
   public final static String HIDDEN_AND_ACCESSIBLE = "hiddenAndAccessible";
   public final static String HIDDEN = "hidden";
   public final static String VISIBLE = "visible";
   public final static String VISIBLE_AND_ACCESSIBLE = "visibleAndAccessible";
   
   /**
    * Package-private; outside the package, instances come from MFWRequestContext.create.
    */
   MFWRequestContextUser(String localeProduct, String localeContent, String userPassport)
   {
      super(localeProduct, localeContent, userPassport);
   }

   public MFWCluster getGatewayCluster()
   {
      return mGatewayCluster;
   }
   
   void setGatewayCluster(MFWCluster aCluster)
   {
      mGatewayCluster = aCluster;
   }
   
   @Override
   public void destroy()
   {
      // Base cleanup runs first, then the security collections listed below are emptied.
      super.destroy();
      mAccessibleSecurityViews.clear();
      mCalculatedSecurityClusters.clear();
      mIncludeSet.clear();
      mRoleBasedIncludeSet.clear();
      mRoleBasedHideSet.clear();
      mRoleBasedExcludeSet.clear();
      mBaseViewHideSet.clear();
      mBaseViewDefined.clear();      
   }
   
   // Query Security related information
   public boolean areSecuritySetsCalculatedFor(MFWCluster aCluster)
   {
      return mCalculatedSecurityClusters.contains(aCluster);
   }
   
   public void setSecuritySetsCalculatedFor(MFWCluster aCluster)
   {
      mCalculatedSecurityClusters.add(aCluster);
   }
   
   public void addAccessibleSecurityView(MFWNodeObject securityView)
   {
      mAccessibleSecurityViews.add(securityView);      
   }
   
   public void addIncludeSet(MFWCluster cluster, MFWNodeObject objectNode)
   {
      addObjectToSet(cluster, objectNode, mIncludeSet);
   }
   
   public void setRoleBasedDefined(MFWCluster aCluster, boolean defined)
   {
      // Passing true adds the cluster and false removes it; repeating either call changes nothing.
      if (defined )
         mRoleBasedDefined.add(aCluster);
      else
         mRoleBasedDefined.remove(aCluster);
   }
   
   public void addRoleBasedIncludeSet(MFWCluster aCluster, MFWNodeObject objectNode)
   {
      addObjectToSet(aCluster, objectNode, mRoleBasedIncludeSet);
   }
   
   public void addRoleBasedHideSet(MFWCluster aCluster, MFWNodeObject objectNode)
   {
      addObjectToSet(aCluster, objectNode, mRoleBasedHideSet);
   }
   
   public void addRoleExcludeSet(MFWCluster aCluster, MFWNodeObject objectNode)
   {
      addObjectToSet(aCluster, objectNode, mRoleBasedExcludeSet);
   }
   
   public void setBaseViewDefined(MFWCluster aCluster, boolean defined)
   {
      if (defined )
         mBaseViewDefined.add(aCluster);
      else
         mBaseViewDefined.remove(aCluster);
   }
   
   public void addBaseViewHideSet(MFWCluster aCluster, MFWNodeObject objectNode)
   {
      addObjectToSet(aCluster, objectNode, mBaseViewHideSet);
   }
   
   
   /**
    * A security view node is visible only if it was passed to addAccessibleSecurityView. Any other
    * node with no ID is visible; otherwise its ID must be in the cluster's include set, and a
    * cluster with no include set hides everything. Example: include set {a, b} and ID c gives
    * false.
    */
   public boolean isObjectVisibleBySecurityViews(MFWCluster aCluster, MFWNodeObject objectNode)
   {      
      MFWModelRes gModelRes = MFWModelRes.getInstance();

      if (objectNode.getNameRID() == gModelRes.RID_securityView)
      {
         return mAccessibleSecurityViews.contains(objectNode);
      }
      else
      {
         String objectId = objectNode.getPropertyValue(gModelRes.RID_ID);
         if (objectId == null)
            return true;         
         boolean visible = false;
         Set<String> includeSets = mIncludeSet.get(aCluster);
         if (includeSets != null)
            visible = includeSets.contains(objectId);          
         return visible;
      }
         
   }
   
   public boolean isObjectAccessibleBySecurityViews(MFWCluster aCluster, MFWNodeObject objectNode)
   {
      MFWModelRes gModelRes = MFWModelRes.getInstance();

      if (objectNode.getNameRID() == gModelRes.RID_securityView)
      {
         return mAccessibleSecurityViews.contains(objectNode);
      }
      else
      {
         Set<String> roleBasedIncludedRefs = mRoleBasedIncludeSet.get(aCluster); 
         Set<String> roleBasedHiddenRefs = mRoleBasedHideSet.get(aCluster); 
         Set<String> roleBasedExcludedRefs = mRoleBasedExcludeSet.get(aCluster); 

         // With no role-based rules for the cluster, every non-view object is accessible, whatever
         // the hide and exclude sets hold.
         if (!mRoleBasedDefined.contains(aCluster))
            return true;

         String objectId = objectNode.getPropertyValue(gModelRes.RID_ID);
         if (objectId == null)
            return true;

         Set<String> baseViewHiddenRefs = mBaseViewHideSet.get(aCluster);
         boolean baseViewDefined = mBaseViewDefined.contains(aCluster);  

         boolean visible = isObjectAccessible(objectId, roleBasedIncludedRefs, roleBasedHiddenRefs, roleBasedExcludedRefs, baseViewHiddenRefs, baseViewDefined);
         if (!visible)
            return false;        

         // A shortcut's own ID has already passed here, and the target named by refobj must pass
         // too; a shortcut without refobj is accepted on its own ID.
         if (objectNode.getNameRID() == gModelRes.RID_shortcut)
         {
            String refObj=objectNode.getPropertyValue(gModelRes.RID_refobj);
            if (refObj != null)
            {
               visible = isObjectAccessible(refObj, roleBasedIncludedRefs, roleBasedHiddenRefs, roleBasedExcludedRefs, baseViewHiddenRefs, baseViewDefined);
               return visible;
            }
         }
         return true;            
      }         
   } 
   
   
   
   /**
    * Null sets count as empty. With a base view, a role-based include beats everything, then a
    * role-based hide or base view hide denies, and anything else is allowed; the exclude set is
    * ignored. Without a base view, exclude denies, include allows, and the default is deny.
    * Example: ID x in both include and base view hide gives true with a base view; ID x in no set
    * gives true with a base view but false without.
    */
   private boolean isObjectAccessible(String objectID, Set<String> roleBasedIncludedRefs, Set<String> roleBasedHiddenRefs,
                                        Set<String> roleBasedExcludedRefs, Set<String> baseViewHiddenRefs, boolean isBaseViewDefined  )
   { 
      if (isBaseViewDefined)
      {
         // role based includes take precedence over any hide rule
         if ((roleBasedIncludedRefs != null) && roleBasedIncludedRefs.contains(objectID))
            return true;
           
         // role based excludes are not considered when a base view is defined
         if ((roleBasedHiddenRefs != null) && roleBasedHiddenRefs.contains(objectID))
            return false;          
         
         if ((baseViewHiddenRefs != null) && (baseViewHiddenRefs.contains(objectID)))
            return false;

         return true;
      }
      else
      {
         // Exclude is checked before include, so an ID in both sets is denied.
         if ((roleBasedExcludedRefs != null) && roleBasedExcludedRefs.contains(objectID))
            return false;

         if ((roleBasedIncludedRefs != null) && roleBasedIncludedRefs.contains(objectID))
            return true;       
                     
         return false;
      }  
   }
   
   /**
    * Copies every refobj value of the node into the cluster's set in the given map. A node with no
    * refobj values adds nothing and creates no map entry, so a later lookup for that cluster still
    * returns null; duplicate values collapse in the set.
    */
   private void addObjectToSet(MFWCluster aCluster, MFWNodeObject objViewSet, HashMap<MFWCluster, Set<String>> aHashSet )
   {
      List<String> viewRefObjs = objViewSet.getPropertyValues(MFWModelRes.getInstance().RID_refobj);
      if (viewRefObjs == null || viewRefObjs.isEmpty())
         return;

      Set<String> refObjs = aHashSet.get(aCluster);
      if (refObjs == null)
      {
         refObjs = new HashSet<String>();
         aHashSet.put(aCluster, refObjs );
      }
      refObjs.addAll(viewRefObjs); 
   }
   
   private MFWCluster mGatewayCluster = null;
   
   //define set
   private HashSet<MFWNodeObject> mAccessibleSecurityViews = new HashSet<MFWNodeObject>();
   
   //calculation set
   private HashSet<MFWCluster> mCalculatedSecurityClusters = new HashSet<MFWCluster>();
   //keyed by cluster; list of refobj 
   private HashMap<MFWCluster, Set<String>> mIncludeSet = new HashMap<MFWCluster, Set<String>>();
   
   // define set   
   private HashSet<MFWCluster> mRoleBasedDefined = new HashSet<MFWCluster>();
   
   // calculation set
   // keyed by cluster; list of refobj
   private HashMap<MFWCluster, Set<String>> mRoleBasedIncludeSet = new HashMap<MFWCluster, Set<String>>();
   /**
    * Role-based hide IDs per cluster, consulted only when a base view is defined for that cluster.
    */
   private HashMap<MFWCluster, Set<String>> mRoleBasedHideSet = new HashMap<MFWCluster, Set<String>>();
   /**
    * Role-based exclude IDs per cluster, consulted only when no base view is defined.
    */
   private HashMap<MFWCluster, Set<String>> mRoleBasedExcludeSet = new HashMap<MFWCluster, Set<String>>();
   
   // keyed by cluster
   // list of the IDs
   private HashMap<MFWCluster, Set<String>> mBaseViewHideSet = new HashMap<MFWCluster, Set<String>>();
   
   /**
    * Clusters marked by setBaseViewDefined; membership picks which rule branch isObjectAccessible
    * uses.
    */
   private HashSet<MFWCluster> mBaseViewDefined = new HashSet<MFWCluster>();   
}
