/*
 * Serves as the base for named admin console UI nodes. Each node holds a name, a value and
 * enumerations that subclasses fill in, plus a map of child beans keyed by child name, so a tree
 * can be walked one level at a time with getChild. Labels and descriptions are looked up in an
 * English resource bundle under prefixed keys.
 */
package com.norbevia.xqe.adminconsole.server;

import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.StringResources;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractXqeUIBean implements XqeUIBean {
	
	protected List<XqeConfigEnum> mEnums = null;
    
	public List<XqeConfigEnum> getEnumerations() {
        return mEnums;
    }

	protected Object mValue = null;
	
	public Object getValue() {
        return mValue;
    }
	
	private String mName = null;
	private Map<String, XqeUIBean> mChildren = new HashMap<String, XqeUIBean>();

	/**
	 * The bundle is loaded once for the class with the locale fixed to English, so every bean
	 * shares it.
	 */
	private static ResourceBundle bundle = StringResources.getResourceBundle(StringResources.getGsResourceName(), new Locale("en"));

    public AbstractXqeUIBean(String name) {
        super();
        this.mName = name;
    }

    /**
     * A missing key returns the key itself, so a bean named "XqeGeneral" without an entry gets the
     * label "XQE_ADMIN_LABEL_XqeGeneral".
     */
    private Object getResourceString(String key) {
        try {
            return bundle.getObject(key);
        } catch (MissingResourceException mre) {
            return key;
        }
    }

    public String getLabel() {
        String key = "XQE_ADMIN_LABEL_" + mName;
        Object label = getResourceString(key);
        if (label != null) {
            return label.toString();
        }
        return mName;
    }

    public String getDescription() {
        String key = "XQE_ADMIN_DESC_" + mName;
        Object desc = getResourceString(key);
        if (desc != null) {
            return desc.toString();
        }
        return mName;
    }

	public String getName() {
	    return mName;
	}

	/**
	 * A child with the same name as an earlier one replaces it in the map.
	 */
	public void addChild(XqeUIBean child) {
	    mChildren.put(child.getName(), child);
	}

	public XqeUIBean getChild(String name) {
	    return mChildren.get(name);
	}
}
