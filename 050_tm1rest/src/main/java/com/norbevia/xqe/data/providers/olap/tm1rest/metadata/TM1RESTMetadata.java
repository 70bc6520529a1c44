/*
 * Abstract base for TM1 REST metadata objects, which form a tree through a final parent link set
 * at construction. Subclasses fill the protected name, unique name and caption fields, and getters
 * turn null captions into empty strings. Equality and hashing depend only on the exact class and
 * the provider unique name. Static helpers print an indented dump. setLocalizedCaption builds a
 * LocalizedString from a JSON LocalizedAttributes array, entering the default locale's caption
 * first and then every other locale.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.util.LocalizedString;

import java.io.PrintWriter;
import java.util.Locale;

public abstract class TM1RESTMetadata {
    public static final String EMPTY_STRING = "";

    protected static final int INDENT_INCREMENT = 2;
    protected static final String PRINT_FIELD_PREFIX = " + ";
    protected static final String PRINT_FIELD_EQUALS = " = ";

    /**
     * Subclasses cast this to their own parent type, as TM1NamedSet does with TM1Hierarchy.
     */
    private final TM1RESTMetadata mParent;
    protected String mName;
    protected String mProviderUniqueName;
    protected String mUniqueName;
    protected String mProviderCaption;
    protected String mCaption;

    /**
     * Created lazily, either by getLocalizedCaption or by the first caption that
     * setLocalizedCaption or setCaptionForLocale stores.
     */
    LocalizedString mLocalizedCaption;

    protected TM1RESTMetadata(TM1RESTMetadata parent) {
        mParent = parent;
    }

    public abstract TM1RESTMetadataType getType();

    public final TM1RESTMetadata getParent() {
        return mParent;
    }

    /**
     * Gets the name of this metadata object.
     */
    public String getName() {
        return mName;
    }

    public final String getProviderUniqueName() {
        return mProviderUniqueName;
    }

    /**
     * Gets the unique name of this metadata object.
     */
    public abstract String getUniqueName();

    public LocalizedString getLocalizedCaption() {
        // The placeholder is kept. If this runs before setLocalizedCaption, later captions are
        // added to the placeholder, and the mCaption fallback for the default locale is skipped.
        if (mLocalizedCaption == null) {
            mLocalizedCaption = new LocalizedString("Default", "");
        }
        return mLocalizedCaption;
    }

    public String getProviderCaption() {
        if (mProviderCaption == null) {
            return EMPTY_STRING;
        }

        return mProviderCaption;
    }

    public String getCaption() {
        // Subclasses without a separate display caption show the provider caption, or "" when it
        // is null.
        return getProviderCaption();
    }

    public final void dump(PrintWriter writer) {
        dump(writer, 0);
    }

    public abstract void dump(PrintWriter writer, int indent);

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the provider unique name counts, matching equals; a null name gives 31 * 1 + 0 =
        // 31.
        result = prime * result + ((mProviderUniqueName == null) ? 0 : mProviderUniqueName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class must match, so a named set and a hierarchy with the same provider unique
        // name are never equal.
        if (getClass() != obj.getClass())
            return false;
        TM1RESTMetadata other = (TM1RESTMetadata) obj;
        if (mProviderUniqueName == null) {
            if (other.mProviderUniqueName != null)
                return false;
        } else if (!mProviderUniqueName.equals(other.mProviderUniqueName))
            return false;
        return true;
    }

    protected static void printHeader(PrintWriter writer, int indent, String header) {
        printIndentation(writer, indent);
        writer.println(header);
    }

    protected static void printField(PrintWriter writer, int indent, String fieldName, String fieldValue) {
        printIndentation(writer, indent);
        // With indent 2, field "caption" and value "Sales", the line is two spaces followed by " +
        // caption = Sales"; a null value prints as "null".
        writer.append(PRINT_FIELD_PREFIX).append(fieldName).append(PRINT_FIELD_EQUALS).append(fieldValue);
        writer.println();

    }

    protected static void printIndentation(PrintWriter writer, int size) {
        for (int i = 0; i < size; ++i) {
            writer.append(' ');
        }
    }

    /**
     * Sets an object's localized caption.
     * @param jsonObj the JSON object holding the localized attributes
     * @param defaultLocale the locale whose caption is set first
     */
    protected void setLocalizedCaption(IJsonObject jsonObj, Locale defaultLocale) {
        // With no LocalizedAttributes key, mLocalizedCaption stays exactly as it was.
        if (!jsonObj.containsKey("LocalizedAttributes")) {
            // do nothing if there is no locale
            return;
        }
        IJsonArray jsonLocalizedAttributes = jsonObj.getArray("LocalizedAttributes");
        if (jsonLocalizedAttributes.isEmpty()) {
            return;
        }
        // Locale.toString gives IDs such as "en_US", which are compared as text with each
        // LocaleID.
        String dls = defaultLocale.toString();
        for (Object localizedAtt : jsonLocalizedAttributes) {
            if (localizedAtt == null) continue;
            IJsonObject jsonLocalizedAtt = (IJsonObject) localizedAtt;
            String localeID = jsonLocalizedAtt.getStringValue("LocaleID");
            // In the first pass only the first entry whose LocaleID matches the default locale's
            // text is applied, so that caption becomes the object's first entry.
            if (!"Default".equals(localeID) && dls.equals(localeID)) {
                IJsonObject localizedAttributes = jsonLocalizedAtt.getJsonObject("Attributes");
                setCaptionForLocale(defaultLocale, localizedAttributes);
                break;
            }
        }
        // Fall back to mCaption for the default locale
        if (null == mLocalizedCaption) {
            // This applies when no entry matched or the matching entry had no Caption; mCaption
            // itself may be null here.
            mLocalizedCaption = new LocalizedString(defaultLocale, mCaption);
        }

        // The second pass adds captions for all remaining locales, skipping the "Default" entry.
        for (Object localizedAtt : jsonLocalizedAttributes) {
            if (localizedAtt == null) continue;
            IJsonObject jsonLocalizedAtt = (IJsonObject) localizedAtt;
            String localeID = jsonLocalizedAtt.getStringValue("LocaleID");
            if ("Default".equals(localeID)) {
                continue;
            }

            // The ID is split into language, country and variant, so an ID such as "en_US"
            // equals the default locale en_US here and its caption is not added again.
            String[] localeParts = localeID.split("_", 3);
            // With a limit of 3, anything after a second underscore stays in the variant; "de"
            // becomes Locale("de") and "de_CH" becomes Locale("de", "CH").
            Locale currLocale = localeParts.length == 1 ? new Locale(localeParts[0])
                    : localeParts.length == 2 ? new Locale(localeParts[0], localeParts[1])
                    : new Locale(localeParts[0], localeParts[1], localeParts[2]);
            // The first pass or the fallback has already handled the default locale.
            if (currLocale.equals(defaultLocale)) {
                continue;
            }

            IJsonObject localizedAttributes = jsonLocalizedAtt.getJsonObject("Attributes");
            setCaptionForLocale(currLocale, localizedAttributes);
        }
    }

    protected void setCaptionForLocale(Locale locale, IJsonObject localizedAttributes) {
        if (null != localizedAttributes) {
            // The cast throws ClassCastException if Caption holds a non-string JSON value.
            String localizedCaption = (String)localizedAttributes.get("Caption");
            if (null != localizedCaption) {
                // The first caption found creates the LocalizedString, and later captions are put
                // into it.
                if (mLocalizedCaption == null) {
                    mLocalizedCaption = new LocalizedString(locale, localizedCaption);
                } else {
                    mLocalizedCaption.put(locale, localizedCaption);
                }
            }
        }
    }

}
