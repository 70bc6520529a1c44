/*
 * Models a level: it caches its business name and type attributes, and builds lists of its
 * attributes, keys, sort attributes and related attributes from its children, resolving references
 * against the level's parent. getLevelSQL turns the level attributes into a comma-separated SQL
 * fragment.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;

public class CSMetaLevel extends CSMetaObject {

    ArrayList<CSMetaAttribute> attributes = null;
    ArrayList<CSMetaAttribute> relatedAttributes = null;
    ArrayList<CSMetaOrderAttributeRef> sortAttribs = null;
    ArrayList<CSMetaAttribute> levelKeys = null;

    private String businessName = null;
    /**
     * Set once businessName has been read, so a missing attribute is not read again.
     */
    private boolean businessNameCaptured = false;
    private String type = null;

    public String getBusinessName() {
        if (businessName == null && !businessNameCaptured) {
            businessName = this.captureAttribute("businessName");
            businessNameCaptured = true;
        }
        return businessName;
    }

    public String getType() {
        if (type == null)
            type = this.captureAttribute("type");
        return type;
    }

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);
        getBusinessName();
        getType();
        this.clearDOMNode();
    }

    /**
     * Returns the cached list itself rather than a copy, so changes a caller makes stay in the
     * cache. Only order-attribute refs are collected.
     */
    public ArrayList getSortAttributes() {
        if (sortAttribs == null) {
            sortAttribs = new ArrayList<>();
            int ct = getChildCount();
            for (int i = 0; i < ct; i++) {
                CSMetaObject obj = getChild(i);
                if (obj instanceof CSMetaOrderAttributeRef) {
                    sortAttribs.add((CSMetaOrderAttributeRef) obj);
                }
            }
        }

        return sortAttribs;
    }

    public ArrayList<CSMetaAttribute> getLevelKeys() {
        if (levelKeys == null) {
            levelKeys = new ArrayList<>();
            int ct = getChildCount();
            for (int i = 0; i < ct; i++) {
                CSMetaObject obj = getChild(i);
                if (obj instanceof CSMetaLevelKeyRef) {
                    // Each key ref resolves to an attribute against this level's parent. The list
                    // is built once and returned directly.
                    CSMetaAttribute attrib = ((CSMetaLevelKeyRef) obj).getAttribute(getParent());
                    levelKeys.add(attrib);
                }
            }

        }
        return levelKeys;
    }

    public CSMetaAttribute getDefaultAttribute() {
        CSMetaDefaultAttributeRef dar = (CSMetaDefaultAttributeRef)this.getFirstChildByType(CSMetaDefaultAttributeRef.class);
        // Resolves the first default attribute ref child against this level's parent.
        return dar.getAttribute(getParent());
    }

    public CSMetaAttribute[] getLevelAttributes() {

        if (attributes == null) {
            attributes = new ArrayList<>();
            int ct = getChildCount();
            for (int i = 0; i < ct; i++) {
                CSMetaObject obj = getChild(i);
                // Level key refs are checked before general attribute refs, and both resolve
                // against this level's parent. Attributes defined inline are added directly, and
                // other children are skipped.
                if (obj instanceof CSMetaLevelKeyRef) {
                    CSMetaAttribute attrib = ((CSMetaLevelKeyRef) obj).getAttribute(getParent());
                    attributes.add(attrib);
                } else if (obj instanceof CSMetaAttributeRef) {
                    CSMetaAttribute attrib = ((CSMetaAttributeRef) obj).getAttribute(getParent());
                    attributes.add(attrib);
                } else if (obj instanceof CSMetaAttribute) {
                    attributes.add((CSMetaAttribute) obj);
                }
            }

        }
        return attributes.toArray(new CSMetaAttribute[0]);
    }

    public String getLevelSQL() {
        StringBuffer result = new StringBuffer();
        CSMetaAttribute[] attribs = getLevelAttributes();

        for (int i = 0; i < attribs.length; i++) {
            CSMetaAttribute attrib = attribs[i];
            result.append(attrib.getAliasedSQLExpression(getParent(),null));
            // The comma goes only between items: three attributes give "a,b,c", and no attributes
            // give an empty string.
            if (i < attribs.length - 1)
                result.append(",");
        }

        return result.toString();
    }

    public CSMetaJoin getAssociatedJoin() {
        return null;
    }

    public ArrayList<CSMetaAttribute> getRelatedAttributes() {
        if (relatedAttributes == null) {
            relatedAttributes = new ArrayList<>();
            int ct = getChildCount();
            for (int i = 0; i < ct; i++) {
                CSMetaObject obj = getChild(i);
                // Only related attribute refs are taken. They resolve against this level's parent,
                // and the list is cached and returned directly.
                if (obj instanceof CSMetaRelatedAttributeRef) {
                    CSMetaAttribute attrib = ((CSMetaAttributeRef) obj).getAttribute(getParent());
                    relatedAttributes.add(attrib);
                }
            }

        }
        return relatedAttributes;

    }

}
