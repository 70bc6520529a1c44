/*
 * Holds one measure folder definition from the cube model: its XML folder element, the cube
 * definition, and an ordered list of children, which are member references, calculated member
 * definitions and nested folder definitions appended by the add methods. ROLAPVirtualMeasureFolder
 * walks getChildren recursively to build the runtime folder tree. Folder names are read from the
 * element's name children, matched by locale against the cube's default locale.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ROLAPVirtualMeasureFolderModelRef {

  private final Element virtualHierarchyFolderElem;
  private final ROLAPVirtualCubeDef virtualCubeDef;
  private List<Object> children = new ArrayList<Object>();

  public ROLAPVirtualMeasureFolderModelRef(Element folderElem, ROLAPVirtualCubeDef cubeDef) {
    this.virtualHierarchyFolderElem = folderElem;
    this.virtualCubeDef = cubeDef;
  }
  
  /**
   * Creates a definition with no element and no cube; both name methods then return null.
   */
  public ROLAPVirtualMeasureFolderModelRef() {
    this.virtualHierarchyFolderElem = null;
    this.virtualCubeDef = null;
  }

  public void addChildMember(ROLAPVirtualMemberModelRef memberDef){
    this.children.add(memberDef);
  }

  public void addChildCalcMember(ROLAPVirtualCalculatedMemberDef calcMemberDef){
    this.children.add(calcMemberDef);
  }

  public void addChildFolder(ROLAPVirtualMeasureFolderModelRef folderDef){
    this.children.add(folderDef);
  }

  /**
   * Returns the text of the first name child whose locale matches the cube default
   * case-insensitively, else the element's name attribute; with default locale "en" and children
   * "fr" and "EN", the "EN" text is returned.
   */
  public String getDefaultName(){
    if (this.virtualCubeDef == null){
      return null;
    }
    String locale = this.virtualCubeDef.getDefaultLocale();
    String defaultName = null;
    // process language info
    if (locale != null){
      List<Element> names = null;

      names = CollectionCast.uncheckedCast(this.virtualHierarchyFolderElem.elements("name"));

      if (names != null) {
        for (Element name : names) {
          if (locale.equalsIgnoreCase(name.attributeValue("locale"))) {
            defaultName = name.getText();
            break;
          }
        }
      }
    }

    //if not found get name attribute value of the element
    if (defaultName == null){
      defaultName = this.virtualHierarchyFolderElem.attributeValue("name");
    }
    return defaultName;
  }

  /**
   * Seeds the result with the default-locale name, then adds every other locale not yet present,
   * so for duplicate locales the first entry wins; with no default-locale name the result is null.
   */
  public ILocalizedString getLocalizedName() {
    if (this.virtualCubeDef == null){
      return null;
    }
    String defaultLocale = this.virtualCubeDef.getDefaultLocale();
    ILocalizedString value = null;
    List<Element> names = CollectionCast.uncheckedCast(this.virtualHierarchyFolderElem.elements("name"));

    for(Element name : names){
      String locale = name.attributeValue("locale");
      String localeValue = name.getText();
      if (locale.equalsIgnoreCase(defaultLocale)){
        value = new LocalizedString(locale, localeValue);
        break;
      }

    }

    //first we looking for the default name and add it all other names to translation array
    for(Element name : names){
      String locale = name.attributeValue("locale");
      String localeValue = name.getText();
      if (value!=null && !value.isLocaleExist(locale)){
        value.put(locale, localeValue);
      }
    }

    return value;
  }

  /**
   * Returns the live list, so changes made by the caller alter this definition.
   */
  public List<Object> getChildren() {
    return children;
  }

}
