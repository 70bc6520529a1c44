/*
 * Base for the admin-console UI beans: it holds a name, an optional value and enumeration list
 * that subclasses fill in, and children keyed by name. It builds label and description text from
 * one English resource bundle, using keys derived from the name.
 */
package com.norbevia.xqebifw.adminconsole.server;

import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.StringResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractXqeUIBean implements XqeUIBean
{
  protected List<XqeConfigEnum> mEnums = null;

  public List<XqeConfigEnum> getEnumerations()
  {
    return mEnums;
  }

  protected Object mValue = null;

  @Override
  public Object getValue()
  {
    return mValue;
  }

  private String mName = null;
  private Map<String, XqeUIBean> mChildren = new HashMap<String, XqeUIBean>();

  /**
   * The bundle is loaded once per class with the English locale, so every bean resolves its text
   * in English whatever the caller's locale.
   */
  private static ResourceBundle bundle = StringResources.getResourceBundle(
      StringResources.getGsResourceName(), LocaleConverter.strToLocale("en"));

  public AbstractXqeUIBean(String name)
  {
    mName = name;
  }

  /**
   * Returns the bundle entry, or the key itself when the bundle lacks it, so an unknown name Foo
   * yields the label text XQE_ADMIN_LABEL_Foo rather than an exception.
   */
  private Object getResourceString(String key)
  {
    try
    {
      return bundle.getObject(key);
    }
    catch (MissingResourceException mre)
    {
      return key;
    }
  }

  @Override
  public String getLabel()
  {
    String key = "XQE_ADMIN_LABEL_" + mName;
    Object label = getResourceString(key);
    if (label != null)
    {
      return label.toString();
    }
    return mName;
  }

  @Override
  public String getDescription()
  {
    String key = "XQE_ADMIN_DESC_" + mName;
    Object desc = getResourceString(key);
    if (desc != null)
    {
      return desc.toString();
    }
    return mName;
  }

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public void addChild(XqeUIBean child)
  {
    // Children are keyed by their getName result, so adding a second child with the same name
    // replaces the first.
    mChildren.put(child.getName(), child);
  }

  @Override
  public XqeUIBean getChild(String name)
  {
    return mChildren.get(name);
  }
}
