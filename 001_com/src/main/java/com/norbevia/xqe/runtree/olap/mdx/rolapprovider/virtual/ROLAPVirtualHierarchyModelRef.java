package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;

import java.util.List;

import org.dom4j.Element;

/**
 * Wraps a hierarchy element from the model and reads its localized names and relative-time flag on
 * demand.
 */
public class ROLAPVirtualHierarchyModelRef {
  
  private Element              hierModelRef         = null;
  private IROLAPVirtualCubeDef cubeModelRef         = null;
  private boolean              hasRelativeTimeMembers = false;
  
  /**
   * Constructor
   * @param cube - cube definition, containing this hierarchy
   * @param hierarchyRef - hierarchy element in the model, containing all hierarchy properties
   */
  public ROLAPVirtualHierarchyModelRef(IROLAPVirtualCubeDef cube, Element hierarchyRef)
  {
    // The relative-time flag is read from this element, so the element must be stored before
    // setHasRelativeTimeMembers runs or the flag stays false.
    setHierarchyModelRef(hierarchyRef);
    setHasRelativeTimeMembers();
    setCubeModelRef(cube);
  }

  private void setCubeModelRef(IROLAPVirtualCubeDef cube) {
    cubeModelRef = cube;
  }

  private IROLAPVirtualCubeDef getCubeModelRef() {
    return cubeModelRef;
  }

  private void setHierarchyModelRef(Element hierarchyRef) {
    hierModelRef = hierarchyRef;
    
  }

  private Element getHierarchyModelRef(){
    return hierModelRef;
  }
  /**
   * Process name properties in hierarchy definition<br>
   * @return the localized name, or null if there is no name in the default locale
   */

  public ILocalizedString getName(){
    ILocalizedString value = null;
    List<Element> names = CollectionCast.uncheckedCast(getHierarchyModelRef().elements("name"));
    
    // The first name whose locale matches the cube default locale, ignoring case, becomes the base
    // value. A name element without a locale attribute throws a NullPointerException here.
    for(Element name : names){
      String locale = name.attributeValue("locale");
      String localeValue = name.getText();
      if (locale.equalsIgnoreCase(getCubeModelRef().getDefaultLocale())){
        value = new LocalizedString(locale, localeValue);
        break;
      }
      
    }
    
    //first we looking for the default name and add it all other names to translation array
    for(Element name : names){
      String locale = name.attributeValue("locale");
      String localeValue = name.getText();
      // Other names are added only when a default-locale name was found, and a locale already
      // present is never overwritten. So for duplicate locales the first element wins.
      if (value!=null && !value.isLocaleExist(locale)){
        value.put(locale, localeValue);
      }
    }
    
    return value;
  }

  public String getName(String locale){
    // The requested locale is mapped onto one the localized name supports, falling back to the
    // cube default, before the elements are searched.
    locale = LocaleUtility.getSupportedLocale(locale, getName(),getCubeModelRef().getDefaultLocale());
    List<Element> names = CollectionCast.uncheckedCast(getHierarchyModelRef().elements("name"));
    String value = null;
    for(Element name : names){
      // Returns the first matching text, or null when no element carries the resolved locale.
      if(locale.equalsIgnoreCase(name.attributeValue("locale"))){
        value = name.getText();
        break;
      }
    }
    
    return value;
  }

  /**
   * Check if hierarchy has relative time members
   * Extract information if hierarchy has relative time members before accessing data.
   */
  private void setHasRelativeTimeMembers() {
    // A missing element or attribute leaves the flag false, and any casing of "true" sets it.
    if(hierModelRef!=null){
       String hasRelativeTimeMembersAttribute = hierModelRef.attributeValue("hasRelativeTimeMembers");
       if(hasRelativeTimeMembersAttribute !=null 
          && hasRelativeTimeMembersAttribute.equalsIgnoreCase( "True"))
       {
         hasRelativeTimeMembers = true;
       }
     }
  }

  /**
   * Getter for the hasRelativeTimeMembers attribute of the hierarchy
   * 
   * @return true if the hierarchy has relative time members
   */
  public boolean hasRelativeTimeMembers() {
    return hasRelativeTimeMembers;
  }

}
