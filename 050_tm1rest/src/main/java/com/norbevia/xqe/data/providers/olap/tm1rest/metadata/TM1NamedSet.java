/*
 * Holds one TM1 named set, read from a TM1 REST JSON object and attached to its hierarchy as
 * parent. populate copies the name, unique name, etag, caption and MDX-style expression, then
 * resolves the distinct Level numbers of the set's Elements into TM1Level objects through the
 * parent hierarchy. The provider unique name is the unique name itself. The private flag is never
 * read from JSON; it is set only through setPrivate and turned into a scope string by getScope.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TM1NamedSet extends TM1RESTMetadata {
    private static final String PUBLIC = "public";
    private static final String PRIVATE = "private";

    private String mExpression;
    /**
     * Distinct levels in the order their numbers first appear among the Elements; numbers the
     * hierarchy cannot resolve are left out.
     */
    private List<TM1Level> mLevels = new ArrayList<TM1Level>();
    /**
     * Defaults to false, so getScope reports "public" until setPrivate(true) is called.
     */
    private boolean mPrivate = false;
    private String mETag;

    public TM1NamedSet(TM1Hierarchy hierarchy) {
        super(hierarchy);
    }

    @Override
    public TM1RESTMetadataType getType() {
        return TM1RESTMetadataType.NAMEDSET;
    }

    @Override
    public String getUniqueName() {
        // UniqueName and ProviderUniqueName are same for namedset from TM1REST.
        return mUniqueName;
    }

    public TM1Hierarchy getHierarchy() {
        return (TM1Hierarchy) getParent();
    }

    public void populate(IJsonObject namedSetObj) {
        mName = namedSetObj.getStringValue("Name");
        mUniqueName = namedSetObj.getStringValue("UniqueName");
        // Copied so the base class equals and hashCode, which use only the provider unique name,
        // compare named sets by unique name.
        mProviderUniqueName = mUniqueName;
        mETag = namedSetObj.getStringValue("@odata.etag");

        // example format:
        // "Attributes":{"Caption":"My public Set3"}
        IJsonObject jsonAttributes = namedSetObj.getJsonObject("Attributes");
        // Reset first so a missing Attributes object falls through to the name fallback below.
        mCaption = null;
        if (null != jsonAttributes) {
            mCaption = jsonAttributes.getStringValue("Caption");
        }

        // if mCaption is null or empty then use mName (from namedSetObj.getStringValue("Name"))
        if (mCaption == null || mCaption.isEmpty()) {
            // For example, Attributes {"Caption":""} with Name "Set3" gives the caption "Set3".
            mCaption = mName;
        }

        mProviderCaption = mCaption;

        mExpression = namedSetObj.getStringValue("Expression");
        IJsonArray jsonElements = namedSetObj.getArray("Elements");
        // Without Elements no levels are collected, but the name, caption and expression above are
        // already set.
        if (null == jsonElements) {
            return;
        }
        // Each level number is looked up once; Level values 0, 1, 0 lead to two lookups and at
        // most two levels.
        Set<Long> seenLevels = new HashSet<Long>();
        for (int i = 0; i < jsonElements.size(); i++) {
            IJsonObject jsonElement = (IJsonObject) jsonElements.get(i);
            long levelNumber = jsonElement.getLongValue("Level");
            if (!seenLevels.contains(levelNumber)) {
                seenLevels.add(levelNumber);
                // The long is narrowed to int before the lookup; a null result is dropped.
                TM1Level level = getHierarchy().findRevLevel((int) levelNumber);
                if (level != null) {
                    mLevels.add(level);
                }
            }
        }
    }

    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Hierarchy");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "expression", getExpression());
    }

    public String getExpression() {
        // A JSON object without an Expression leaves the field null, and callers such as dump get
        // an empty string instead.
        if (null == mExpression) {
            return EMPTY_STRING;
        }
        return mExpression;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public void setPrivate(boolean bprivate) {
        mPrivate = bprivate;
    }

    public String getETag() {
        return mETag;
    }

    public String getScope() {
        if (isPrivate()) {
            return PRIVATE;
        }
        return PUBLIC;
    }
}
