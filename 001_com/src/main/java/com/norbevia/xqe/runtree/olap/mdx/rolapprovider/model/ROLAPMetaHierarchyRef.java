/*
 * Wraps a reference from a cube model to a hierarchy. It reads dimension name and category
 * attributes and resolves the target hierarchy in the md schema by a key of cube model, dimension
 * name and hierarchy name. captureContents reads both attributes before the node is cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaHierarchyRef extends ROLAPMetaObject
{
  public String getDimensionCategory()
  {
    if (dimensionCategory == null) {
      dimensionCategory = captureAttribute("dimensionCategory");
    }
    return dimensionCategory;
  }
  
  public String getDimensionName()
  {
    if (dimensionName == null) {
      dimensionName = captureAttribute("dimensionName");
    }
    return dimensionName;
  }
  
  /**
   * A "public" category, compared case-insensitively, looks in the schema's common cube model. Any
   * other value, null included, uses this reference's own cube model. The result is null-cast if
   * the schema has no entry for the key.
   */
  public ROLAPMetaHierarchy getHierarchy(String dimName, String category)
  {
    String name = getName();
    ROLAPMetaMdSchema mdSchema = getMdSchema();
    
    ROLAPMetaCubeModel cubeModel = null;
    if ("public".equalsIgnoreCase(category)) {
      cubeModel = mdSchema.getCommonCubeModel();
    } else {
      cubeModel = getMetaCubeModel();
    }
    ROLAPMetaObjectKey objectKey = ROLAPMetaObject.createMetaObjectKey(
                                      cubeModel.getName(),
                                      ROLAPMetaDimension.class,
                                      dimName,
                                      ROLAPMetaHierarchy.class, 
                                      name);
    
    ROLAPMetaHierarchy result = (ROLAPMetaHierarchy)mdSchema.get(
        objectKey);
    return result;
  }
  
  /**
   * Both getters run here so their fields are filled before clearDOMNode.
   */
  public void captureContents()
  {
    super.captureContents();
    
    getDimensionName();
    getDimensionCategory();
    clearDOMNode();
  }
  
  private String dimensionName = null;
  private String dimensionCategory = null;
}
