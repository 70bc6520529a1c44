package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPFolder;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPFolder;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The root measure folder of a virtual cube. Nested folders follow the model's folder definitions,
 * and each measure appears at most once in the tree.
 */
public class ROLAPVirtualMeasureFolder extends ROLAPFolder {

  public ROLAPVirtualMeasureFolder(IROLAPCube parentCube, List<Object> virtualMeasureItemsDef) {
    super(null, parentCube,"MeasureFolderRoot",null);
    setMeasureItems(virtualMeasureItemsDef);
  }
  
  private ROLAPVirtualMeasureFolder(ROLAPVirtualMeasureFolder parentFolder, ROLAPVirtualMeasureFolderModelRef virtualFolderDef, List<IMetadata> childObjects) {
    super(parentFolder, parentFolder.getCube(),virtualFolderDef.getDefaultName(),virtualFolderDef.getLocalizedName());
    addChildren(childObjects);
  }
  
  private ROLAPVirtualMeasureFolder(ROLAPVirtualMeasureFolder srcFolder, List<IMetadata> childObjects) {
    super(srcFolder.getParent(), srcFolder.getCube(),srcFolder.getName(),srcFolder.getLocalizedCaption());
    addChildren(childObjects);
  }

  private void setMeasureItems(List<Object> metaMeasureItems) {
  
    
    // lookup all measures belonging to this cube
    IMember[] measures =((ROLAPVirtualCube)getCube()).getMeasures(true);
    HashMap<String, IMember> measuresMap = new HashMap<String, IMember>();
    // add all measures to a map for quick lookup by name
    for(int i =0; i<measures.length;i++){
      // Measures with equal names overwrite each other here, so only the last one is found by
      // name.
      measuresMap.put(measures[i].getName(), measures[i]);
    }

    Set<IMember> addedMeasures = new HashSet<IMember>();
    List<IMetadata> childObjects = addAllDescendants(measuresMap, metaMeasureItems, addedMeasures);
    addChildren(childObjects);
    
    // measures not referenced by any folder definition are added directly to this folder
    for(IMember measure:measures){
      if (!addedMeasures.contains(measure)){
        this.addChild(measure);
      }
    }
    
  }

  private List<IMetadata> addAllDescendants(HashMap<String,IMember> measures, List<Object> metaMeasureItems, Set<IMember> addedMeasures) {
    IMetadata childToAdd = null;
    List<IMetadata> childList = new ArrayList<IMetadata>();
    for(Object item:metaMeasureItems){
      childToAdd = null;
      if (item instanceof ROLAPVirtualCalculatedMemberDef) {
        // calculated measure
        IMember calcMeasure = measures.get(((ROLAPVirtualCalculatedMemberDef)item).getName());
        // Set.add returns false for a measure already placed, so a measure listed twice appears
        // only in its first position. A name with no matching measure maps to null; that null is
        // added once and then skipped.
        if (addedMeasures.add(calcMeasure)){
          childToAdd = calcMeasure;
        }
      } else if( item instanceof ROLAPVirtualMemberModelRef){
        IMember measure = measures.get(((ROLAPVirtualMemberModelRef)item).getDefaultName());
        if (addedMeasures.add(measure)){
          childToAdd = measure;
        }
      } else if (item instanceof ROLAPVirtualMeasureFolderModelRef){

        List<Object> childDefList = ((ROLAPVirtualMeasureFolderModelRef)item).getChildren();
        List<IMetadata> newFolderChildList =addAllDescendants(measures, childDefList, addedMeasures);
        // Child folders are built from their children first. A folder is added even when it ends
        // up empty.
        ROLAPVirtualMeasureFolder measureFolder = new ROLAPVirtualMeasureFolder(this,(ROLAPVirtualMeasureFolderModelRef)item, newFolderChildList);
        childToAdd = measureFolder;
      }
      
      if (childToAdd!=null){
        childList.add(childToAdd);
      }
    }
    return childList;
  }

  /**
   * Applies security to all items in each measure folder
   * Removes the folder if it finds an empty measure folder, returns copy of measure folder otherwise.
   * @param securityManager
   * @return null if folder must be removed, a copy of this folder otherwise (this if there is no security manager)
   */
  @Override
  public IROLAPFolder applySecurity(SecurityManagerInterface securityManager) {
    // Without a security manager, this folder itself is returned rather than a copy.
    if (securityManager == null){
      return this;
    }

    // get all items from this measure folder
    List<IMetadata> measureItems = this.getChildren();
    // collect the items that remain after security is applied
    List<IMetadata> tempMeasureItems = new ArrayList<IMetadata>();
    // apply security to each item:
    // - to member items directly
    // - to folder items by calling this method recursively
    for(IMetadata measureItem:measureItems){
      if (measureItem instanceof IROLAPFolder){
        IROLAPFolder result = ((IROLAPFolder) measureItem).applySecurity(securityManager);
        if (result !=null){
          tempMeasureItems.add(result);
        }
      } else {
        IMember[] result = new IMember[1];
        result[0] = (IMember)measureItem;
        // Each measure is checked one at a time against its own hierarchy. An empty result hides
        // that measure.
        result = securityManager.applySecurity(result,result[0].getHierarchy());
        if (result.length!=0){
          tempMeasureItems.add(measureItem);
        }
      }
    }
    // if all items where removed from this folder remove folder and return null
    if (tempMeasureItems.isEmpty()){
      return null;
    } else {
      // create shallow copy of this folder with a new measure list according to security
      return new ROLAPVirtualMeasureFolder(this, tempMeasureItems);
    }
  }
  
  @Override
  public boolean isVisible() {
    // if any measure item is visible this folder is visible
    for(IMetadata childItem:this.getChildren()){
      if (childItem instanceof IROLAPFolder){
        if (((IROLAPFolder)childItem).isVisible()){
          return true;
        }
      } else {
        // Any child that is not a folder is assumed to be a measure and is cast.
        if (((IROLAPMeasure)childItem).isVisible()){
           return true;
        }
      }
    }
    return false;
  }

}
