/*
 * Represents one measure member, backed either by a model-layer IMeasure or by a placeholder that
 * has no model measure and must be named "DummyMeasure". Once a cache key has been set, captions
 * and descriptions come from the security-aware layer's property cache, and captions are localized
 * for the cube's locale. Without a key they come from the model measure or the member name. If the
 * layer reports a text replacement variable for the dimension, the retrieved value is kept on the
 * instance and reused instead of querying the cache again. Child measures are found by scanning
 * the next level for members whose parent is this measure.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Measure built from the modeling layer.
 *
 */
public class LOLAPMeasure extends Measure {

    /**
     * Holds the reference to the measure in the provider model layer.
     */
    IMeasure modelMeasure;
    /**
     * Marks a measure that does not come from the model, such as a placeholder member a provider needs in the
     * measure hierarchy.
     */
    private boolean isDummyMember = false;

    /**
     * Key into the member property cache. It stays null until setCacheKey is called, and while it
     * is null getCaption and getDescription skip the cache entirely.
     */
    private ICacheKey measureCacheKey;

    /**
     * Error logger used only when a property cache lookup in retrievePropValueFromCache fails.
     */
    private static XQELogger mMSErrorLogger =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MemberStorage", LogLevel.ERROR);

    /**
     * Holds the raw LocalizedString rather than a resolved string, so each later getCaption call
     * still resolves it for the cube's current locale.
     */
    private Object textReplacementCaption = null; // caption kept when a text replacement variable
                                                  // was used
    private String textReplacementDescription = null; // description kept when a text replacement
                                                      // variable was used

    public static String getNameFromMFWUniqueName(IMeasure mfwMeasure)
    {
        // The name is the last segment of the parsed unique name, with square brackets escaped.
        // For example, if the parser yields segments Sales and Revenue, the name is Revenue. If
        // parsing yields null or no segments, the model measure's plain name is used instead.
        String name = null;
        String[] parts = UniqueNameParser.parseNoThrow(mfwMeasure.getUniqueName());
        if (parts != null && parts.length > 0)
        {
            name = UniqueNameParser.escapeSquareBrackets(parts[parts.length - 1]);
        }
        else
        {
            name = mfwMeasure.getName();
        }
        return name;
    }

    /**
     * Name and data type come from the model measure. The parent is looked up by unique name in
     * the previous level and is left unset if that level has no such member.
     */
    public LOLAPMeasure(IMeasure mfwMeasure, ILevel l) {
        super(getNameFromMFWUniqueName(mfwMeasure), l);
        modelMeasure = mfwMeasure;
        measureCacheKey = null;
        setDataType(modelMeasure.getDataType());
        IMember parentMeasure = mfwMeasure.getParent();
        if (parentMeasure != null) {
            // Assumes the level has a previous level whenever the model measure has a parent.
            IMember lolapParentMeasure = l.getPreviousLevel().getMember(parentMeasure.getUniqueName());
            if (lolapParentMeasure != null) {
                setParentMember(lolapParentMeasure);
            }
        }
        setMemberId(0);
    }

    /*
     * Creates the dummy measure. It has no model measure and no cache key, so its name serves as the caption and
     * the description.
     */
    public LOLAPMeasure(String name, ILevel l) {
        super(name, l);
        modelMeasure = null;
        measureCacheKey = null;
        // Only the exact name "DummyMeasure" is accepted, so this constructor cannot build an
        // ordinary measure.
        if (!name.equals("DummyMeasure"))
            throw new XQERuntimeException();
        isDummyMember = true;
        setMemberId(0);
    }

    @Override
    public IOrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException {
        // Children can only live on the next level. The last level has none, so it gets the shared
        // empty map.
        Level nextLevel = (Level) getLevel().getNextLevel();
        IOrderedMap<IMember> childMeasures;
        if (nextLevel == null) {
            childMeasures = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
        }
        else {
            childMeasures = new OrderedMap<IMember>();
            List<IMember> measures = nextLevel.getMembers();
            for (IMember meas : measures) {
                // Every member of the next level is checked, keeping those whose parent equals
                // this measure, in the order the level returns them.
                if (meas.getParent().equals(this))
                    childMeasures.put(meas);
            }
            // An empty result is swapped for the shared immutable empty map, so callers cannot add
            // to it.
            if (childMeasures.size() == 0)
                childMeasures = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
        }
        return childMeasures;
    }

    // Protected method for adding a cache key to the member after it has been
    // created
    protected void setCacheKey(ICacheKey cacheKey) {
        measureCacheKey = cacheKey;
    }

    @Override
    public String getUniqueName() {
        // Only TM1-style cubes build the name here: hierarchy unique name, then ".[@MEMBER]" when
        // the datasource type is TM1, then the bracketed name. For example, hierarchy [Measures]
        // and name Revenue give [Measures].[@MEMBER].[Revenue] for TM1 and [Measures].[Revenue]
        // otherwise.
        if (this.getDimension().getCube() instanceof LOLAPTM1Cube) {
            String datasourceType = ((LOLAPTM1Cube) this.getDimension().getCube()).getDatasourceType();
            StringBuilder memUniqueName = new StringBuilder(getHierarchy().getUniqueName());
            if (DataSourceTypeEnum.isTM1(datasourceType)) {
                memUniqueName.append(".[@MEMBER]");
            }
            memUniqueName.append(".[");
            memUniqueName.append(getName());
            memUniqueName.append("]");
            return memUniqueName.toString();
        }
        return super.getUniqueName();
    }

    @Override
    public String getCaption() {
        Object value = null;
        // The cache path is used only for real measures that have a cache key.
        if (!isDummyMember() && measureCacheKey != null) {
            if (textReplacementCaption != null) {
                value = textReplacementCaption;
            }
            else {
                value = retrievePropValueFromCache("CAPTION");
            }

            // The cached value is cast to LocalizedString and resolved using the language of the
            // cube's locale.
            if (value != null) {
                LOLAPCube cube = (LOLAPCube) getDimension().getCube();
                SecurityAwareLayer sal = cube.getSAL();
                Locale locale = cube.getLocale();
                LocalizedString localizedCaption = (LocalizedString) value;
                String caption = localizedCaption.toString(LocaleConverter.getLanguage(locale));
                // When there is no text for that language, the default-locale text is used if
                // member storage lists no supported locales, lists this language, or the cube
                // trusts provider captions. Otherwise the member name is used.
                if (caption == null) {
                    Map<String, String> supportedLocales = sal.getMemberStorage().getSupportedLocales();
                    if (supportedLocales == null || supportedLocales.containsKey(LocaleConverter.getLanguage(locale))
                            || cube.trustProviderCaption()) {
                        caption = localizedCaption.toString(localizedCaption.getDefaultLocale());
                    }
                    else {
                        caption = getName();
                    }
                }
                // Adds the dimension unique name to the cube's restrictions object, then asks the
                // layer whether a replacement variable applies.
                IRestrictions restrictions = ((LOLAPCube)this.getDimension().getCube()).getCubeRestrictionsReference();
                restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,this.getDimension().getUniqueName());
                if (sal.isReplacementVariableUsedFor(restrictions)) {
                    // From here on this measure skips the cache and reuses this localized value.
                    textReplacementCaption = value; // set placeholder to value
                }
                // The resolved string, not the LocalizedString, is what the method returns.
                value = caption;
            }
        }
        else { // without a cache key the caption comes from the model measure
               // or the name
            if (modelMeasure != null) {
                value = modelMeasure.getCaption();
                if (value == null) { // Use local name if the model's property returns null
                    value = getName();
                }
            }
            else {
                // Reached for the dummy measure, or for a measure with neither a cache key nor a
                // model measure.
                value = getName();
            }
        }
        return (String) value;
    }

    @Override
    public Value getCaptionValue() {
        // Calls getCaption each time, so the cache path and any replacement-variable check run
        // again.
        Value v = DataValueFactory.createStringValue();
        v.set(getCaption());
        return v;
    }

    @Override
    public String getDescription() {
        String description = null;
        // Unlike the caption, the cached description is used as a plain string without locale
        // resolution, and a null result has no fallback.
        if (!isDummyMember() && measureCacheKey != null) {
            if (textReplacementDescription != null) {
                description = textReplacementDescription;
            }
            else {
                // The replacement-variable check runs only on a fresh lookup. A null description
                // is stored as null, so the next call queries the cache again.
                description = (String) retrievePropValueFromCache("DESCRIPTION");
                SecurityAwareLayer sal = ((LOLAPCube)this.getDimension().getCube()).getSAL();
                IRestrictions restrictions = ((LOLAPCube)this.getDimension().getCube()).getCubeRestrictionsReference();
                restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, this.getDimension().getUniqueName());
                if (sal.isReplacementVariableUsedFor(restrictions)) {
                    textReplacementDescription = description; // set placeholder to value
                }
            }
        }
        else {
            if (modelMeasure != null) {
                description = modelMeasure.getDescription();
                if (description == null) { // Use the caption if the model does not have a description
                    description = getCaption();
                }
            }
            else {
                // For the dummy measure this resolves to its name, through getCaption's fallback.
                description = getCaption();
            }
        }
        return description;
    }

    @Override
    public Value getDescriptionValue() {
        // Re-evaluates getDescription on every call.
        Value v = DataValueFactory.createStringValue();
        v.set(getDescription());
        return v;
    }

    @Override
    public IAggregateRule[] getAggregateRules() {
        // Aggregate rules come straight from the model measure and are not cached here.
        return modelMeasure.getAggregateRules();
    }

    @Override
    public String getV5UniqueName() {
        // The V5 unique name is taken from the model measure as it stands.
        return modelMeasure.getV5UniqueName();
    }

    /**
     * Returns true if the object was created specifically as a safe 'nothing' and does not represent a real member
     * in the metadata.
     * 
     * @return boolean
     */
    @Override
    public boolean isDummyMember() {
        return this.isDummyMember;
    }

   /*
    * Dummy members have no aggregate; all other measures take it from the model measure.
    */
    @Override
    public AggregateTypeEnum getRegularAggregate() {
            if (isDummyMember()) {
                return AggregateTypeEnum.UNKNOWN;
            } else {
                return modelMeasure.getRegularAggregate();
            }
    }

    // Retrieves the prop value from the measure cache.
    // A failing lookup is logged with member storage timestamp info and rethrown.
    private Object retrievePropValueFromCache(String propName) {
        Object value = null;
        SecurityAwareLayer sal = ((LOLAPCube)this.getDimension().getCube()).getSAL();
        IRestrictions restrictions = ((LOLAPCube)this.getDimension().getCube()).getCubeRestrictionsReference();
        try {
            // Uses the measure's cache key together with the cube's restrictions. Both callers
            // invoke this only after checking that the key is non-null.
            value = sal.getMemberPropValueFromCache(measureCacheKey, propName, restrictions);
        }
        catch (Exception e) {
            String msTsInfo =
                    LOLAPMemberProxy
                            .gatherMemberStorageTimestampInfo((LOLAPCube) this.getDimension().getCube());
            // Logs only when storage timestamp details are available. The exception is rethrown in
            // every case.
            if (msTsInfo != null) {
                StringBuilder strBldr = new StringBuilder(
                        "SAL exception encountered while retrieving a measure property. "); //nls
                strBldr.append(" Measure is: "); //nls
                strBldr.append(this.getUniqueName());
                strBldr.append(msTsInfo);
                mMSErrorLogger.log(strBldr.toString());
            }

           // Wrapping turns any failure into an unchecked runtime exception, so callers such as
           // getCaption need no throws clause.
           throw XQERuntimeException.wrap(e);

        }
        return value;
    }
}
