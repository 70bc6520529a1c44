package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Attribute;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1NamedSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadata;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataType;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query.MetadataQuery;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Utility methods for the TM1 REST provider.
 */
public final class TM1Utils {
    private static final int FOUR = 4;
    private static final int THREE = 3;
    private static final int TWO = 2;
    /**
     * The quoted 'Z' is a literal, so the zone comes from UTC_TIME_ZONE and not from the text.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");

    private TM1Utils() {
    }

    /**
     * Lookup metadata object in this cube.
     *
     * @param metadataSession
     * @param cube
     * @param v5UniqueName unique name to look up (v5 format)
     * @return TM1RESTMetadata. <code>null</code> if the object is not found.
     */
    public static TM1RESTMetadata findMetadata(TM1RESTMetadataSession metadataSession, TM1Cube cube,
                                               String v5UniqueName) {
        String[] parts;
        try {
            parts = UniqueNameParser.parse(v5UniqueName);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // The accepted forms are one part (dimension), two parts (hierarchy or named set) and
        // three parts (level or member). Four-part names are rejected here, unlike in
        // findAttribute.
        if (0 == parts.length || parts.length > 3) {
            // invalid unique name
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid unique name format: " + v5UniqueName);
        }

        // Only the first part is re-quoted as a single name part to form the provider dimension
        // unique name.
        String dun = UniqueNameGenerator.createSingleNamePart(parts[0]);
        TM1Dimension dimension = cube.findDimension(dun);
        if (null == dimension) {
            return null;
        }
        if (1 == parts.length) {
            // we have the dimension here
            return dimension;
        }

        String providerHUNorNUN = UniqueNameGenerator //
                .appendUniqueName(dun, parts[1]);
        TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUNorNUN);
        if (null == hierarchy) {
            // Two parts that name no hierarchy are retried as a dimension-level named set under
            // the same composed name.
            if (2 == parts.length) {
                return dimension.findNamedSet(providerHUNorNUN);
            }
            // not a named set
            return null;
        }
        if (2 == parts.length) {
            return hierarchy;
        }

        String providerLUN = UniqueNameGenerator //
                .appendUniqueName(providerHUNorNUN, parts[2]);
        // Three parts whose last part does not match a level are taken as a member and loaded
        // through the session. The lookup helpers below pass a null session, so for them a
        // non-level name returns null.
        TM1Level level = hierarchy.findLevel(providerLUN);
        if (null == level) {
            if (null == metadataSession) {
                // no session to load a member with
                return null;
            }
            // not a level, load it as a member
            return metadataSession.getLoader() //
                    .loadSingleMember(hierarchy, parts[2], MetadataQuery.EMPTY_PROPERTY_ARRAY);
        }
        // we got the level
        return level;
    }

    /**
     * Lookup dimension in this cube.
     *
     * @param cube
     * @param mddsDUN     MDDS dimension unique name
     * @param mustResolve throw exception if object not resolved
     * @return TM1Dimension, null if object not resolved
     * @throws TM1RESTODPException if object cannot be resolved
     */
    public static TM1Dimension findDimension(TM1Cube cube, //
                                             String mddsDUN, //
                                             boolean mustResolve) {
        // The session is null here, so findMetadata returns null instead of loading a member
        // for a three-part non-level name.
        TM1RESTMetadata metadata = findMetadata(null, cube, mddsDUN);
        if ((null != metadata) && (TM1RESTMetadataType.DIMENSION == metadata.getType())) {
            // we got the dimension
            return (TM1Dimension) metadata;
        }
        if (mustResolve) {
            // we throw exception
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_DIMENSION, mddsDUN);
        }
        return null;
    }

    /**
     * Lookup hierarchy in this cube.
     *
     * @param cube
     * @param mddsHUN     MDDS hierarchy unique name
     * @param mustResolve throw exception if object not resolved
     * @return TM1Hierarchy, null if object not resolved
     * @throws TM1RESTODPException if object cannot be resolved
     */
    public static TM1Hierarchy findHierarchy(TM1Cube cube, String mddsHUN, boolean mustResolve) {
        TM1RESTMetadata metadata = findMetadata(null, cube, mddsHUN);
        if ((null != metadata) && (TM1RESTMetadataType.HIERARCHY == metadata.getType())) {
            // we got the hierarchy
            return (TM1Hierarchy) metadata;
        }
        if (mustResolve) {
            // we throw exception
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, mddsHUN);
        }
        return null;
    }

    /**
     * Lookup level in this cube.
     *
     * @param cube
     * @param mddsLUN     MDDS level unique name
     * @param mustResolve throw exception if object not resolved
     * @return TM1Level, null if object not resolved
     * @throws TM1RESTODPException if object cannot be resolved
     */
    public static TM1Level findLevel(TM1Cube cube, String mddsLUN, boolean mustResolve) {
        TM1RESTMetadata metadata = findMetadata(null, cube, mddsLUN);
        if ((null != metadata) && (TM1RESTMetadataType.LEVEL == metadata.getType())) {
            // we got the level
            return (TM1Level) metadata;
        }
        if (mustResolve) {
            // we throw exception
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_LEVEL, mddsLUN);
        }
        return null;
    }

    /**
     * Lookup named set in this cube. The named set is looked up in its dimension (two part name) or in its
     * hierarchy (three part name).
     *
     * @param cube
     * @param nsun        named set unique name
     * @param mustResolve throw exception if object not resolved
     * @return TM1NamedSet, null if object not resolved
     * @throws TM1RESTODPException if object cannot be resolved
     */
    public static TM1NamedSet findNamedSet(TM1Cube cube, String nsun, boolean mustResolve) {

        String[] parts;
        try {
            parts = UniqueNameParser.parse(nsun);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // Only two-part (dimension set) and three-part (hierarchy set) names are valid. A
        // dimension set is looked up by the full name as passed, not by a rebuilt provider name.
        if (TWO != parts.length && THREE != parts.length) {
            // invalid MUN format
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid named set unique name format: " + nsun);
        }

        String dun = UniqueNameGenerator.createSingleNamePart(parts[0]);
        TM1Dimension dimension = cube.findDimension(dun);
        if (null == dimension) {
            if (mustResolve) {
                throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_DIMENSION, dun);
            }
            return null;
        }

        TM1RESTMetadata metadata;
        if (TWO == parts.length) {
            // dimension named set
            metadata = dimension.findNamedSet(nsun);
        } else {
            // hierarchy named set
            String hun = UniqueNameGenerator.appendUniqueName(dun, parts[1]);
            TM1Hierarchy hierarchy = dimension.findHierarchy(hun);
            if (null == hierarchy) {
                if (mustResolve) {
                    throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, hun);
                }
                return null;
            }
            // The full original name is passed on unchanged to the hierarchy.
            metadata = hierarchy.getNamedSet(nsun);
        }

        // The type check guards the cast in case the lookup returns a non-named-set object.
        if ((null != metadata) && (TM1RESTMetadataType.NAMEDSET == metadata.getType())) {
            return (TM1NamedSet) metadata;
        }
        if (mustResolve) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_NAMEDSET, nsun);
        }
        return null;
    }

    /**
     * Lookup attribute in this cube. If the attribute has an invalid number of parts an exception is thrown. If it's
     * not qualified for the dimension, hierarchy or level null is returned.
     *
     * @param cube cube
     * @param pun  PUN to lookup
     * @return attribute or null
     */
    public static TM1Attribute findAttribute(TM1Cube cube, String pun) {
        String[] parts;
        try {
            parts = UniqueNameParser.parse(pun);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // The valid forms are 2 parts (dimension attribute), 3 (hierarchy attribute) and 4 (level
        // attribute). Fewer or more throw, while names that do not resolve return null.
        if (2 > parts.length || parts.length > FOUR) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid PUN: " + pun);
        }

        String dun = UniqueNameGenerator //
                .createSingleNamePart(parts[0]);
        TM1Dimension dimension = cube.findDimension(dun);
        // Attributes are never resolved on the measure dimension.
        if ((null == dimension) || dimension.isMeasureDimension()) {
            // invalid caller data
            return null;
        }
        if (parts.length > 2) {
            // hierarchy or level attribute
            String providerHUN = UniqueNameGenerator //
                    .appendUniqueName(dun, parts[1]);
            TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUN);
            if (null == hierarchy) {
                // invalid caller data
                return null;
            }
            if (parts.length > THREE) {
                // level attribute
                TM1Level level;
                // Parent-child hierarchies are treated as having no named levels here, so a
                // four-part attribute name on them always returns null.
                if (hierarchy.isParentChild()) {
                    level = null;
                } else {
                    String providerLUN = UniqueNameGenerator //
                            .createUniqueName(parts[0], parts[1], parts[THREE - 1]);
                    level = hierarchy.findLevel(providerLUN);
                }
                if (null == level) {
                    // invalid caller data
                    return null;
                }
                return level.findAttribute(parts[FOUR - 1]);
            } else {
                // hierarchy attribute
                return hierarchy.findAttribute(parts[THREE - 1]);
            }
        } // end if hierarchy or level attribute
        else {
            // must be dimension attribute
            return dimension.findAttribute(parts[1]);
        }
    }

    /**
     * Create a provider member unique name by appending the bracketed unique name component to the hierarchy
     * unique name. Does not check if the unique name is constructed properly.
     *
     * @param providerHUN          hierarchy unique name using provider naming conventions
     * @param uniqueNameComponent  unique name component as provided by the provider
     * @return created unique member name
     */
    public static String ceateProviderMUN(String providerHUN, //
                                          String uniqueNameComponent) {
        // we need length of hun plus one dot plus two [] and the un part
        StringBuilder buf = new StringBuilder( //
                providerHUN.length() //
                        + uniqueNameComponent.length() //
                        + THREE);
        buf.append(providerHUN) //
                .append('.') //
                .append('[') //
                .append(uniqueNameComponent) //
                .append(']');

        return buf.toString();
    }

    /**
     * Convert a V5 MUN to an TM1 MUN. This is quite simple as the last part is a simple name already.
     *
     * @param v5MUN TM1 or V5 compatible MUN
     * @return last part of this MUN
     */
    public static String convertV5MUNToProviderMUN(String v5MUN) {
        String[] parts;
        try {
            parts = UniqueNameParser.parse(v5MUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // A three-part name is hierarchy-qualified and a four-part name carries one more
        // qualifier. Either way the member's provider name is the last part, taken as is.
        if (3 == parts.length || parts.length == FOUR) {
            if (THREE == parts.length) {
                return parts[THREE - 1];
            }
            return parts[FOUR - 1];
        }

        // invalid MDDSMUN format
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Invalid MDDS MUN: " + v5MUN);
    }

    /**
     * Extracts the dimension portion of an TM1 or V5 unique name and builds a provider DUN from it.
     *
     * @param v5MUN TM1 or V5 compatible MUN
     * @return provider compatible DUN
     */
    public static String extractProviderDUNFromV5MUN(String v5MUN) {
        String[] parts;
        try {
            parts = UniqueNameParser.parse(v5MUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // An empty parse result would raise ArrayIndexOutOfBoundsException here rather than an XQE
        // error.
        return UniqueNameGenerator.createSingleNamePart(parts[0]);
    }

    /**
     * Extracts the dimension and hierarchy portion of an TM1 or V5 unique name and builds a provider HUN from it.
     *
     * @param v5MUN TM1 or V5 compatible MUN
     * @return provider compatible HUN
     */
    public static String extractProviderHUNFromV5MUN(String v5MUN) {
        String[] parts;
        try {
            parts = UniqueNameParser.parse(v5MUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // This needs at least two parts, otherwise indexing fails. Unlike the other builders, it
        // uses the escaped form.
        return UniqueNameGenerator.createEscapedUniqueName(parts[0], parts[1]);
    }

    /**
     * Extract the last unique name part from the unique name.
     *
     * @param uniqueName PUN to use
     * @return the last part resulted from parsing the unique name
     */
    public static String extractLastUniqueNamePart(String uniqueName) {
        try {
            return UniqueNameParser.parseLastIdentifier(uniqueName);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
    }

    /**
     * Creates a TimeStampValue from datetime string. The current time is used if the string cannot be parsed.
     *
     * @param strDate datetime string
     * @return the instance of the TimeStampValue
     */
    public static TimestampValue getTimestampValue(String strDate) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable parse state
        // and a shared static instance would not be thread safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
        // The pattern ends in a literal 'Z', not a zone field, so without this zone the text would
        // be read in the JVM default zone. For example, "2020-01-02T03:04:05.678Z" parses as
        // 03:04:05.678 UTC.
        dateFormat.setTimeZone(UTC_TIME_ZONE);
        Date date;
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            // Unparseable text falls back to the current time and never raises an error, so
            // callers cannot tell a bad string from "now". A null string is not caught here.
            date = new Date();
        }

        // The calendar takes the JVM default zone. The instant comes from UTC parsing, but its
        // field values are local.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        TimestampValue value = DataValueFactory.createTimestampValue();
        value.set(calendar);
        return value;
    }

    /**
     * Creates a Date from datetime string. The current time is used if the string cannot be parsed.
     *
     * @param strDate datetime string
     * @return the instance of the Date
     */
    public static Date getDateValue(String strDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
        dateFormat.setTimeZone(UTC_TIME_ZONE);
        Date date;
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }

    /**
     * Creates a TimeStampValue with the current time.
     *
     * @return the instance of the TimeStampValue
     */
    public static TimestampValue getCurrentTimestampValue() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        TimestampValue value = DataValueFactory.createTimestampValue();
        value.set(calendar);
        return value;
    }

    /**
     * Creates a TimeStampValue with the specified time.
     *
     * @return the instance of the TimeStampValue
     */
    public static TimestampValue getTimestampValue(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        TimestampValue value = DataValueFactory.createTimestampValue();
        value.set(calendar);
        return value;
    }

    /**
     * Returns the dimension properties for a given dimension.
     *
     * @param dum dimension unique name
     * @return the array of property unique names
     */
    @SuppressWarnings("unchecked")
    public static String[] getDimenstionProperties(String dum) {
        // find the execution environment
        ExecutionEnvironment execEnv //
                = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();

        // we must have a data context
        XDataContext dataContext = execEnv.getDataContext();
        // Without a data context no properties are requested, and an empty array is returned
        // rather than null.
        if (null == dataContext) {
            return MetadataQuery.EMPTY_PROPERTY_ARRAY;
        }

        // check if we have dimesion properties set
        final Map<String, Set<String>> dimProperties = MapCast.uncheckedCast(
                (Map) dataContext.getProperty("axesDimensionProperties"));
        if (null == dimProperties) {
            return MetadataQuery.EMPTY_PROPERTY_ARRAY;
        }

        // find the dimension properties for this particular dimension
        Set<String> propertyList = dimProperties.get(dum);

        if (propertyList != null) {
            Set<String> nativeProperties = dimProperties.get("nativeProperties");
            if (nativeProperties != null) {
                // The set returned by the map is extended in place, so native properties stay
                // merged into the data context's entry for this dimension and later calls see them
                // too.
                propertyList.addAll(nativeProperties);
            }
        } else {
            // With no entry for the dimension, the native properties alone are returned, and that
            // set is not copied or changed.
            propertyList = dimProperties.get("nativeProperties");
        }

        if (null == propertyList) {
            return MetadataQuery.EMPTY_PROPERTY_ARRAY;
        }

        // A zero-length seed array makes toArray allocate an array of the right size.
        return propertyList.toArray(new String[]{});
    }

    /**
     * Converts the locale which has only country and language name to a locale instance of Java Locale class
     *
     * @param languageCountry the concatenated string of language and country name. Example: en-US
     * @return the instance of Java Locale class
     */
    public static Locale getNormalizedLocale(String languageCountry) {
        if (null == languageCountry) {
            // Null is rejected explicitly before splitting, with no message.
            throw new NullPointerException();
        }
        // "en-US" gives language "en" and country "US". "en" alone gives an empty country, and any
        // parts after the second are ignored.
        String[] tokens = languageCountry.split("-");
        String language = tokens.length > 0 ? tokens[0] : "";
        String country = tokens.length > 1 ? tokens[1] : "";
        return new Locale(language, country);
    }
}
