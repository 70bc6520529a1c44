/*
 * Namespace for a ROLAP cube whose name, unique name and caption all start as the given name. An
 * optional localized cube name can be attached later. The V5 unique name goes through a NameCache
 * that takes this object as its name provider and builds names with createV5UniqueName.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.Namespace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class ROLAPNamespace extends Namespace implements NameCacheNameProvider {
  private ILocalizedString cubeName = null;
  /**
   * Passes this instance as the NameCacheNameProvider, so cached names come from
   * createV5UniqueName.
   */
  private final NameCache v5UniqueNameCache = new NameCache(this);
  private ROLAPCube cube;

  public ROLAPNamespace(String name, ROLAPCube theCube) {
    setName(name);
    setUniqueName(name);
    setCaption(name);
    cube = theCube;
  }

  public String getLocalizedName(String locale) {
    if (cubeName != null) {
      // Maps the requested locale to one the localized name supports, using the cube's default
      // locale as fallback.
      locale = LocaleUtility.getSupportedLocale(locale, cubeName, cube.getDefaultLocale()); 
      return cubeName.toString(locale);
    } else {
      // Null means no localized name has been set.
      return null;
    }
  }
  
  public void setLocalizedName(ILocalizedString localizedName) {
    cubeName = localizedName;
  }
  
  @Override
  public String getV5UniqueName() {
    return v5UniqueNameCache.getV5UniqueName(ROLAPUtilities.getExpressionLocale(this));
  }
  
  @Override
  public String createV5UniqueName(String cName, String locale) {
    String v5UniqueName = getLocalizedName(locale);
    if (v5UniqueName == null) {
      // Without a localized name the plain namespace name is used, then normalized.
      v5UniqueName = getName();
    }
    v5UniqueName = UniqueNameGenerator.createUniqueName(v5UniqueName);
    return v5UniqueName;
  }
  
  @Override
  public MetadataConnection getConnection() {
    return cube.getConnection();
  }
}
