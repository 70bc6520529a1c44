/*
 * Wraps one level node and lists its attributes by scanning its children. Attribute references are
 * resolved through the parent, and the results are cached in fields. Caption, description,
 * business key and locale query item each come from one kind of reference child. Level keys,
 * related attributes, sort references and the combined attribute array are lists. captureContents
 * fills most caches, then clears the node.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaLevel extends ROLAPMetaObject
{

    /**
     * All children are scanned and each caption reference overwrites the previous one, so the last
     * one wins. If none is found, the field stays null and the scan repeats on later calls.
     */
    public ROLAPMetaAttribute getCaption()
    {
        if(caption == null)
        {
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaCaptionAttributeRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaCaptionAttributeRef)obj).getAttribute(getParent());
                    caption = attrib;
                }
            }

        }
        return caption;
    }

    /**
     * Same last-match rule as getCaption, applied to the locale query item reference.
     */
    public ROLAPMetaAttribute getLocaleQueryItem()
    {
        if(localeQueryItem == null)
        {
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaLocaleQueryItemRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaLocaleQueryItemRef)obj).getAttribute(getParent());
                    localeQueryItem = attrib;
                }
            }

        }
        return localeQueryItem;
    }

    public ROLAPMetaAttribute getDescription()
    {
        if(description == null)
        {
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaDescriptionAttributeRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaDescriptionAttributeRef)obj).getAttribute(getParent());
                    description = attrib;
                }
            }

        }
        return description;
    }

    /**
     * Same last-match rule, applied to the business key reference.
     */
    public ROLAPMetaAttribute getBusinessKey()
    {
        if(businessKey == null)
        {
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaBusinessKeyAttributeRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaBusinessKeyAttributeRef)obj).getAttribute(getParent());
                    businessKey = attrib;
                }
            }

        }
        return businessKey;
    }

    /**
     * Merges, in child order, level-key references, other attribute references and inline
     * attributes. The key check comes first, though a level-key reference is also an attribute
     * reference, so each child is added once.
     */
    public ROLAPMetaAttribute[] getLevelAttributes()
    {
        if(attributes == null)
        {
            attributes = new ArrayList();
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaLevelKeyRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaLevelKeyRef)obj).getAttribute(getParent());
                    attributes.add(attrib);
                } else
                if(obj instanceof ROLAPMetaAttributeRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaAttributeRef)obj).getAttribute(getParent());
                    attributes.add(attrib);
                } else
                if(obj instanceof ROLAPMetaAttribute)
                    attributes.add((ROLAPMetaAttribute)obj);
            }

        }
        return attributes.toArray(new ROLAPMetaAttribute[0]);
    }

    /**
     * Returns the cached list itself, so changes a caller makes to it are seen by later callers
     * and by getLastLevelKey.
     */
    public List<ROLAPMetaAttribute> getLevelKeys()
    {
        if(levelKeys == null)
        {
            levelKeys = new ArrayList();
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaLevelKeyRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaLevelKeyRef)obj).getAttribute(getParent());
                    levelKeys.add(attrib);
                }
            }

        }
        return levelKeys;
    }

    /**
     * Needs at least one level-key reference child; with three keys it returns the one at index 2,
     * the last in child order.
     */
    public ROLAPMetaAttribute getLastLevelKey()
    {
        List<ROLAPMetaAttribute> levelKeyList = getLevelKeys();
        return levelKeyList.get(levelKeyList.size()-1);
    }

    public List<ROLAPMetaAttribute> getRelatedAttributes()
    {
        if(relatedAttributes == null)
        {
            relatedAttributes = new ArrayList();
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaRelatedAttributeRef)
                {
                    ROLAPMetaAttribute attrib = ((ROLAPMetaRelatedAttributeRef)obj).getAttribute(getParent());
                    relatedAttributes.add(attrib);
                }
            }

        }
        return relatedAttributes;
    }

    /**
     * Keeps the order references unresolved, unlike the other lists, which hold resolved
     * attributes.
     */
    public List<ROLAPMetaOrderAttributeRef> getSortAttributes()
    {
        if(sortAttributes == null)
        {
            sortAttributes = new ArrayList();
            int ct = getChildCount();
            for(int i = 0; i < ct; i++)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaOrderAttributeRef)
                    sortAttributes.add((ROLAPMetaOrderAttributeRef)obj);
            }

        }
        return sortAttributes;
    }

    public String getType()
    {
        if(!capturedType)
        {
            type = captureAttribute("type");
            capturedType = true;
        }
        return type;
    }

    /**
     * The getters called here fill their caches before clearDOMNode. Caption, description,
     * business key and locale query item are not among them.
     */
    public void captureContents()
    {
        super.captureContents();
        collectNames();
        collectDescriptions();
        collectComplete();

        getType();
        getLevelKeys();
        getLevelAttributes();
        getRelatedAttributes();
        getSortAttributes();
        clearDOMNode();
    }

    private String type;
    /**
     * Distinguishes a type attribute that was read and found absent from one not read yet.
     */
    private boolean capturedType;
    private ROLAPMetaAttribute caption;
    private ROLAPMetaAttribute description;
    private ROLAPMetaAttribute businessKey;
    private List<ROLAPMetaAttribute> attributes;
    private List<ROLAPMetaAttribute> relatedAttributes;
    private List<ROLAPMetaOrderAttributeRef> sortAttributes;
    private List<ROLAPMetaAttribute> levelKeys;
    private ROLAPMetaAttribute localeQueryItem;

    public ROLAPMetaLevel()
    {
        type = null;
        caption = null;
        description = null;
        businessKey = null;
        attributes = null;
        relatedAttributes = null;
        sortAttributes = null;
        levelKeys = null;
        localeQueryItem = null;
    }
}
