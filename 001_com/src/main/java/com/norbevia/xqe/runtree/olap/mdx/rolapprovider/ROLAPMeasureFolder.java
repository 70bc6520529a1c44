/*
 * Builds a tree of measure folders for a cube from meta folder items, resolving measure references
 * by name against the cube's measure list. The root constructor collects the cube's measures into
 * a name map. It then converts the meta items recursively: default-measure references are skipped,
 * calculated references are kept only when they resolve to a calculated measure type, plain
 * references are taken as found, and nested folders recurse. applySecurity returns a filtered copy
 * that keeps only permitted children, or null when none remain. A folder is visible when any child
 * is visible.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDefaultMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasureFolder;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ROLAPMeasureFolder extends ROLAPFolder {

    public ROLAPMeasureFolder(IROLAPCube parentCube, List<ROLAPMetaObject> metaMeasureItems) {
        // The root has no parent and a fixed name; its children are added by setMeasureItems.
        super(null, parentCube, "MeasureFolderRoot", null);

        setMeasureItems(metaMeasureItems);
    }

    private ROLAPMeasureFolder(ROLAPMeasureFolder parentFolder, ROLAPMetaMeasureFolder metaMeasureFolder,
            List<IMetadata> childObjects) {
        super(parentFolder, parentFolder.getCube(), metaMeasureFolder.getName(), metaMeasureFolder.getNames());
        addChildren(childObjects);
    }

    private ROLAPMeasureFolder(IROLAPFolder srcMeasureFolder, List<IMetadata> pMeasureItems) {
        // Copies the source's parent, cube, name and caption but takes the filtered children
        // passed in, leaving the source folder unchanged.
        super(srcMeasureFolder.getParent(), srcMeasureFolder.getCube(), srcMeasureFolder.getName(),
        	srcMeasureFolder.getLocalizedCaption());
        addChildren(pMeasureItems);
    }

    private void setMeasureItems(List<ROLAPMetaObject> metaMeasureItems) {

        IMember[] measures = ((ROLAPCube) getCube()).getMeasures(true);
       
        // Setup map of all known measures so that we can fetch measures from it.  
        HashMap<String, IMember> measuresMap = new HashMap<String, IMember>();
        // Keyed by member name; if two measures share a name, the later one replaces the earlier
        // one.
        for (int i = 0; i < measures.length; i++) {
        	measuresMap.put(measures[i].getName(), measures[i]); 
        }
       
        List<IMetadata> childObjects = addAllDescendants(measuresMap, metaMeasureItems);
        addChildren(childObjects);	
    }


	private List<IMetadata> addAllDescendants(HashMap<String, IMember> measuresMap, List<ROLAPMetaObject> metaMeasureItems) {
		IMetadata childToAdd = null;
		List<IMetadata> childList = new ArrayList<IMetadata>();

        for (ROLAPMetaObject item : metaMeasureItems) {
        	// Reset on each pass so a skipped or unresolved item is never added with the previous
        	// item's value.
        	childToAdd = null; // Init for each iteration
        	if (item instanceof ROLAPMetaDefaultMeasureRef) {
        		continue;
        	} else if (item instanceof ROLAPMetaCalculatedMeasureRef) {
        		IMember calcMeasure = measuresMap.get(item.getName());
        		// Only add the measure if it is one of the calculated measures for this cube
        		if ((calcMeasure instanceof ROLAPCalculatedMeasure) ||
        		        	 	(calcMeasure instanceof ROLAPVirtualCalculatedMeasure)) {
        			childToAdd = calcMeasure;
        		}
        	} else if (item instanceof ROLAPMetaMeasureRef) {
        		// A name missing from the map gives null, which the check below drops.
        		IMember measure = measuresMap.get(item.getName());
        		childToAdd = measure;	
        	} else if (item instanceof ROLAPMetaMeasureFolder) { 
	            List<ROLAPMetaObject> metaChiildList = ((ROLAPMetaMeasureFolder) item).getMeasureItems();
	            // Created empty with this folder as its parent, then filled after its own items
	            // are resolved recursively.
	            ROLAPMeasureFolder measureFolder = new ROLAPMeasureFolder(this, (ROLAPMetaMeasureFolder)item, new ArrayList<IMetadata>());
	            List<IMetadata> newFolderChildList = measureFolder.addAllDescendants(measuresMap, metaChiildList);
	            measureFolder.addChildren(newFolderChildList);
	            
	            childToAdd = measureFolder;
	        } 
        	if (childToAdd != null) {
        		childList.add(childToAdd);
        	}
        }
        
        return childList;
	}


	@Override
    public IROLAPFolder applySecurity(SecurityManagerInterface securityManager) {


        if (securityManager == null) {
            return this;
        }

        List<IMetadata> measureItems = getChildren();
        List<IMetadata> tempMeasureItems = new ArrayList<IMetadata>();

        for (IMetadata measureItem : measureItems) {
            // Subfolders are filtered recursively and dropped when nothing in them survives.
            if (measureItem instanceof ROLAPMeasureFolder) {
                IROLAPFolder result = ((IROLAPFolder) measureItem).applySecurity(securityManager);
                if (result != null) {
                    tempMeasureItems.add(result);
                }
            } else {
                IMember[] result = new IMember[1];
                result[0] = (IMember) measureItem;
                // Each measure is checked alone against its own hierarchy; an empty result means
                // it is denied.
                result = securityManager.applySecurity(result, result[0].getHierarchy());
                if (result.length != 0) {
                    tempMeasureItems.add(measureItem);
                }
            }
        }

        // Null lets the parent folder drop this folder entirely.
        if (tempMeasureItems.isEmpty()) {
            return null;
        } else {
            return new ROLAPMeasureFolder(this, tempMeasureItems);
        }

    }


	@Override
	public boolean isVisible() {
		
		for(IMetadata childItem: getChildren()) {
		    if (childItem instanceof IROLAPFolder) {
		        if (((IROLAPFolder)childItem).isVisible()) {
		            return true;
		        }
		    } else {
				// Every child that is not a folder is assumed to be an IROLAPMeasure; a folder
				// with no children is not visible.
				if(((IROLAPMeasure) childItem).isVisible()) {
					return true;
				}
		    }
		}
		
		return false;
	}
}
