package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.List;

/**
 * Advanced CRN ID lookup, resolves objects by name when a direct ID lookup fails.
 * Will also translate shortcuts on the fly when they are present in an ID.  
 *
 */

public final class MFWCrnIDAdvancedLookup {
	private static final MFWModelRes gModelRes = MFWModelRes.getInstance();
	
	private MFWNodeObject  mProjectNode; 
	private MFWCrnIDGenerator mIDGenerator;
	private MFWRequestContext mContext;
	
	public MFWCrnIDAdvancedLookup(MFWNodeObject aProjectNode, MFWCrnIDGenerator anIDGenerator, MFWRequestContext aContext) {
		mProjectNode = aProjectNode;
		mIDGenerator = anIDGenerator;
		mContext = aContext;
	}
	
	public void destroy() {
		mProjectNode = null;
		mIDGenerator = null;
		
	}
	
	/**
	 *
	 * @param aCrnID is of the form "[].[dataSources].[glsamples].[glsales]"
	 * @param ancestorsChain will receive the ancestors down to the resolved aCrnID, may be null
	 * @return the resolved object, or null if it could not be found
	 * 
	 * Namespace and folder shortcuts in the ID are resolved on the fly.
	 */
	public MFWNodeObject lookup(String aCrnID, List<MFWNodeObject> ancestorsChain) { 
	
		// IDs under these roots are never resolved by name here; null is returned at once.
		if ( aCrnID.startsWith("[].[dataSources]") ||
		     aCrnID.startsWith("[].[securityViews]") ||
		     aCrnID.startsWith("[].[parameterMaps]") ||
		     aCrnID.startsWith("[:physicalSources]") )
			   return null; 

		MFWInfoProperty indexPropInfo = MFWModel.getInstance().getIDPropertyInfo();
		// Shortcuts are followed when advanced resolution is on, or whenever the caller asks for
		// an ancestors chain.
		boolean doResoveShortcutIDs = mContext.getAdvancedIDResolution() || (ancestorsChain != null);
		ArrayList<String> vEntries = new ArrayList<String>();
		MFWCrnIDHelper.parseID(aCrnID, vEntries);
		
		if (vEntries.size() == 0) 
			return null;

		MFWNodeObject aPartialParent = null;
		MFWCluster parentCluster = mProjectNode.getCluster(); 
		StringBuilder sPartialID = new StringBuilder("");
		// Each pass appends one parsed entry to the ID of the object resolved so far, then tries a
		// direct index lookup before falling back to a lookup by name.
		for (short idx = 0; idx < vEntries.size(); idx++) {

			if (aPartialParent != null) {
				parentCluster = aPartialParent.getCluster();
				// When the partial parent is a shortcut, the walk continues from its target, and
				// the next entry is appended to the target's ID rather than the shortcut's.
				if (aPartialParent.getNameRID() == gModelRes.RID_shortcut && doResoveShortcutIDs) {
					// replace the shortcut with its target
					String targetValue = aPartialParent.getPropertyValue(gModelRes.RID_refobj);
					if (targetValue == null)
						return null;
					aPartialParent =  parentCluster.getIndexManager().lookup(indexPropInfo, targetValue); 
					if (aPartialParent == null)
						return null;
					
					if (ancestorsChain != null) {
						ancestorsChain.add(aPartialParent);
					}
					
					// continue from the target ID, which contains no shortcuts
					sPartialID.setLength(0);
					sPartialID.append(targetValue);
				} else {
					String idValue = aPartialParent.getPropertyValue(gModelRes.RID_ID);
					MFWException.ASSERT(idValue != null, "Required ID property is missing");
					sPartialID.setLength(0);
					sPartialID.append(idValue);
				}
			}

			String id2Try = MFWCrnIDHelper.addEntryToID(sPartialID.toString(), vEntries.get(idx));
			MFWNodeObject anObjNode = parentCluster.getIndexManager().lookup(indexPropInfo, id2Try);
			if (anObjNode == null) {
				anObjNode = advancedLookup( doResoveShortcutIDs, aPartialParent, idx, vEntries.get(idx) );
				// Linked clusters are searched only for intermediate IDs, not for the full ID.
				if (anObjNode == null && (!aCrnID.equals(id2Try)) ) 
					// lookup in linked clusters using an indextype on ID only (without the model assume we have the right one)
					anObjNode = mProjectNode.getCluster().lookupInLinkedClusters(indexPropInfo, id2Try, (MFWRequestContextUser) mContext, null);	
			}
			if (anObjNode == null) 
				return null;
			if (ancestorsChain != null )  {
				MFWCrnIDAdvancedLookup.addToAncestorsChain(anObjNode, aPartialParent, ancestorsChain);
			}
				
			aPartialParent = anObjNode;
		}
		return aPartialParent;	
	}
	/**
	 * 
	 * @param baseNode the node whose ancestors are added
	 * @param targetNode the ancestor where the walk up stops
	 * @param ancestorsChain receives the ancestors, outermost first
	 * 
	 * When having namespaces and folders shortcuts, the ancestors chain coming from the base node might be overwhelming, exclude it when possible  
	 *
	 */
	public static void addToAncestorsChain(MFWNodeObject baseNode, MFWNodeObject targetNode, List<MFWNodeObject> ancestorsChain) {
		String lastNamespace = null; 
		// If the chain already ends in a namespace, the walk up stops at that same namespace so it
		// is not added twice.
		if (ancestorsChain.size() > 0) {
			MFWNodeObject ancestorObj = ancestorsChain.get(ancestorsChain.size()-1);
			if (ancestorObj.getInfo().getRID() == gModelRes.RID_namespace)
				lastNamespace = ancestorObj.getPropertyValue(gModelRes.RID_ID);
		}
			
		ArrayList<MFWNodeObject> ancestors = new ArrayList<MFWNodeObject>();
		MFWNodeObject parent = baseNode;
		while (parent != null &&  !parent.equals(targetNode)) {
			short parentRID = parent.getInfo().getRID();
			// The walk stops at the project or physicalSources node, which are never added to the
			// chain.
			if (parentRID == gModelRes.RID_project || parentRID == gModelRes.RID_physicalSources || (parentRID == gModelRes.RID_namespace && lastNamespace != null && lastNamespace.equals(parent.getPropertyValue(gModelRes.RID_ID)))) 
				break;
			
			ancestors.add(parent);
			parent = parent.getParentObject();
		}

		// Ancestors were collected innermost first, so they are appended in reverse to keep the
		// chain outermost first.
		for (int idx = ancestors.size() -1; idx >= 0; idx--) {
			ancestorsChain.add(ancestors.get(idx));
		}			
	};


	private MFWNodeObject findTopLevelObject(boolean doResoveShortcutIDs, String valueIDEntry) {
		// With a single locale the name lookup is skipped and null is returned.
		if (mProjectNode.getPropertyValues(gModelRes.RID_locale).size() == 1) // only default locale
			return null;
		List<MFWNodeObject> objTopLevels = new ArrayList<MFWNodeObject>(20);
	
		// namespaces and packages
		mProjectNode.getCluster().getIndexManager().lookupObjectsByType((short) 253, objTopLevels);
		mProjectNode.getCluster().getIndexManager().lookupObjectsByType((short) 294, objTopLevels);
		MFWException.ASSERT(objTopLevels.size() > 0, "Expecting at least a namespace when looking up this ID in advanced lookup", valueIDEntry);  

		// Namespaces and packages are matched by name before shortcuts, so a direct object wins
		// over a shortcut of the same name.
		for (MFWNodeObject objTop : objTopLevels )
		{
			if (doesNameMatch (objTop, valueIDEntry ))
				return objTop;
		}

		// shortcuts whose target is a namespace or a folder
		List<MFWNodeObject> objShortcuts = new ArrayList<MFWNodeObject>(20);
		mProjectNode.getCluster().getIndexManager().lookupObjectsByType((short) 243, objShortcuts);
		for (MFWNodeObject objSC : objShortcuts)
		{
			String targetType = objSC.getPropertyValue(gModelRes.RID_targetType);
			if ( ("namespace".equals(targetType) || "folder".equals(targetType)) && (doesNameMatch(objSC, valueIDEntry)) )
				return objSC;
		}
		return null;
	}
	
	/**
	 * looks entry inside aParentObj, returns null if not found
	 */
	private MFWNodeObject advancedLookup(boolean doResoveShortcutIDs, MFWNodeObject aParentObj, short indexIDEntry, String valueIDEntry) {  
		MFWNodeObject outObjNode = null;
		// Without a parent, only the first entry of an ID can be resolved, from the top-level
		// objects.
		MFWException.ASSERT((aParentObj != null) || (indexIDEntry ==0), "Need a starting point for looking up objects");
		
		if (aParentObj == null) {
			outObjNode = findTopLevelObject(doResoveShortcutIDs, valueIDEntry);
		}
		else
		{
			if (aParentObj.getCluster().getRootNode().getObjectNode(gModelRes.RID_project).getPropertyValues(gModelRes.RID_locale).size() == 0)
				return null; // no locales, so no lookup by name
			
			// loop on the candidate types associated with the id entry until one matches
			short[] vCandidateTypes = MFWCrnIDGenerator.getCandidateTypesForIDEntry(indexIDEntry); 
			// Candidate types are tried in order and the first match ends the loop.
			for (int idx = 0; outObjNode == null && idx < vCandidateTypes.length; idx++) {				
				MFWInfo candidateInfo = aParentObj.getObjectInfo().findChildInfo(vCandidateTypes[idx]);
				if (candidateInfo != null) {
					short[] vContTypes = mIDGenerator.getContainerTypes(vCandidateTypes[idx]);
					if (vContTypes.length > 0) {
						outObjNode = lookChildrenByName (aParentObj, vCandidateTypes[idx], vContTypes, valueIDEntry );
					} else {
						outObjNode = lookChildrenByName (aParentObj, vCandidateTypes[idx], valueIDEntry );
					}					
				}
			}
		}
		return outObjNode;
	}
  
   
	private boolean doesNameMatch (MFWNodeObject objNode, String sName) {
	   MFWInfoObject objInfo = objNode.getObjectInfo();
	   MFWInfo nameInfo = objInfo.findChildInfo(gModelRes.RID_name);

	   if (nameInfo == null)
	   		return false;

	   // A name is either a single property or a list of localized name objects; a match on any
	   // one of them counts.
	   if (nameInfo.getNodeType() == MFWInfo.NODE_TYPE_PROPERTY) { // name is a property
		   String nameProp = objNode.getPropertyValue(gModelRes.RID_name);
		   if (sName.equals(nameProp))
			return true;
	   }
	   else if (nameInfo.getNodeType() == MFWInfo.NODE_TYPE_OBJECT) { // names are objects
		   List<MFWNode> nameObjs  = objNode.getObjectNodes(gModelRes.RID_name);
		   for (int idx = 0; idx < nameObjs.size(); idx++) { 
			   MFWNodeObject aNameObj = (MFWNodeObject) nameObjs.get(idx);
			   String aName = aNameObj.getPropertyValue(gModelRes.RID__Value);
			   if (sName.equals(aName))
				   return true;
		   }
	    } 
	   return false;
   }
   
   /**
    * 
    * @param objNode - the parent object that children will be found from
    * @param ridChildName - node type of children to find
    * @param sName - the name we are looking for
    * @return the first matching child, or null
    */
   private MFWNodeObject lookChildrenByName(MFWNodeObject objNode, short ridChildName, String sName) {
	  List<MFWNode> vChildren = objNode.getObjectNodes(ridChildName);
      for (int idx = 0; idx < vChildren.size(); idx++) {
         MFWNodeObject anObj = (MFWNodeObject)vChildren.get(idx);
         if (doesNameMatch (anObj, sName) ) {
            return anObj;
         }
      }
	  return null;
   }
   
   
   /**
    * Looks for a child by name, searching recursively through the given container types
    */
   private MFWNodeObject lookChildrenByName(MFWNodeObject objNode, short ridChildName, short[] vContainerTypes, String sName) {
	   ArrayList<MFWNodeObject> vChildren = new ArrayList<MFWNodeObject>();
	   // Returns the first child by name found in a recursive search through the container types.
	   objNode.findObjectNodesRecursively(ridChildName, vContainerTypes, (short)-1, null, false, vChildren);
       for (int idx = 0; idx < vChildren.size(); idx++) {
          MFWNodeObject anObj = vChildren.get(idx);
           if (doesNameMatch (anObj, sName) ) {
              return anObj;
           }
       }
	   return null;
    } 
   
}
