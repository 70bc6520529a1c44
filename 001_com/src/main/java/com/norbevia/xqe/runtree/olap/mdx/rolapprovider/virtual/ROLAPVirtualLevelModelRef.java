package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;

import java.util.List;

import org.dom4j.Element;

/**
 * Wraps a level element from the model and reads its localized names on demand, resolving locales
 * against the cube definition.
 */
public class ROLAPVirtualLevelModelRef {

  private Element              levelModelRef        = null;
  private IROLAPVirtualCubeDef cubeModelRef         = null;

  /**
   * Constructor
   * @param cube - cube definition, containing this level
   * @param levelRef - level element in the model, containing all level properties
   */
  public ROLAPVirtualLevelModelRef(IROLAPVirtualCubeDef cube, Element levelRef)
  {
    setLevelModelRef(levelRef);
    setCubeModelRef(cube);
  }

  private void setCubeModelRef(IROLAPVirtualCubeDef cube) {
    cubeModelRef = cube;
  }

  private IROLAPVirtualCubeDef getCubeModelRef() {
    return cubeModelRef;
  }

  private void setLevelModelRef(Element levelRef) {
    levelModelRef = levelRef;
    
  }

  private Element getLevelModelRef(){
    return levelModelRef;
  }
 
  
  /**
   * Process name properties in level definition<br>
   * @return the localized name, or null if there is no name in the default locale
   */
  public ILocalizedString getName(){
    ILocalizedString value = null;
    List<Element> names = CollectionCast.uncheckedCast(getLevelModelRef().elements("name"));

    for(Element name : names){
      String locale = name.attributeValue("locale");
      String localeValue = name.getText();
      // A name element without a locale attribute throws a NullPointerException here.
      if (locale.equalsIgnoreCase(getCubeModelRef().getDefaultLocale())){
        value = new LocalizedString(locale, localeValue);
        break;
      }

    }

    //first we looking for the default name and add it all other names to translation array
    for(Element name : names){
      String locale = name.attributeValue("locale");
      String localeValue = name.getText();
      // Names are merged only after a default-locale name exists, and the first element for a
      // locale wins over later duplicates.
      if (value!=null && !value.isLocaleExist(locale)){
        value.put(locale, localeValue);
      }
    }

    return value;
  }

  public String getName(String locale){
    // The locale is resolved against the supported set with the cube default as fallback, and the
    // result must not be null for the comparison below.
    locale = LocaleUtility.getSupportedLocale(locale, getName(),getCubeModelRef().getDefaultLocale());
    List<Element> names = CollectionCast.uncheckedCast(getLevelModelRef().elements("name"));
    String value = null;
    for(Element name : names){
      if(locale.equalsIgnoreCase(name.attributeValue("locale"))){
        value = name.getText();
        break;
      }
    }

    return value;
  }
}
