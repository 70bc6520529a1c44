package com.norbevia.xqe.data.providers.olap.tm1.util;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Attribute;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Metadata;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataType;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MetadataQuery;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.Dimension;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.Hierarchy;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.SSLConfig;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;

/**
 * Static utility routines and members to support the TM1 Data Provider.
 */
public class TM1Utils {

    // The number of parts that are in a MDDS HUN.
    private static final int MDDS_HUN_NUM_PARTS = 2;

    // The number of parts that are in a MDDS LUN.
    private static final int MDDS_LUN_NUM_PARTS = 3;

    // The number 3.
    private static final int THREE = 3;

    // The number 4.
    private static final int FOUR = 4;

    // The tag that is added to the HUN to distinguish a member unique name from a hierarchy
    // unique name.
    private static final String MEMBER_TAG = ".[@MEMBER].[";

    // The marker character that starts the two character strings encoding special values
    // (null, error, divide by zero, zero number).
    private static final char DC1 = 0x11;

    /**
     * Releases the given releasable object by calling its {@link IReleasable#release()} method.
     *
     * @param releasable The releasable to release.
     */
    public static void release(IReleasable releasable) {
        if (null != releasable) {
            releasable.release();
        }
    }

    /**
     * Releases the given connection by calling its {@link IPooledConnection#returnConnection()}
     * method.
     *
     * @param connection The connection to release.
     */
    public static void release(IPooledConnection connection) {
        if (null != connection) {
            connection.returnConnection();
        }
    }

    /**
     * Disposes the given rowset if it is not null.
     *
     * @param rowset The rowset to dispose.
     */
    public static void disposeQuietly(Rowset rowset) {
        if (null != rowset) {
            rowset.dispose();
        }
    }

    /**
     * Disposes the given cubes, skipping null entries.
     *
     * @param cubes The cubes to dispose.
     */
    public static void disposeQuietly(Cube... cubes) {
        if (null != cubes) {
            for (Cube cube : cubes) {
                if (null != cube) {
                    cube.dispose();
                }
            }
        }
    }

    /**
     * Disposes the given dimension if it is not null.
     *
     * @param dimension The dimension to dispose.
     */
    public static void disposeQuietly(Dimension dimension) {
        if (null != dimension) {
            dimension.dispose();
        }
    }

    /**
     * Disposes the given dimensions, skipping null entries.
     *
     * @param dimensions The dimensions to dispose.
     */
    public static void disposeQuietly(Dimension... dimensions) {
        if (null != dimensions) {
            for (Dimension dimension : dimensions) {
                disposeQuietly(dimension);
            }
        }
    }

    /**
     * Disposes the given hierarchy if it is not null.
     *
     * @param hierarchy The hierarchy to dispose.
     */
    public static void disposeQuietly(Hierarchy hierarchy) {
        if (null != hierarchy) {
            hierarchy.dispose();
        }
    }

    /**
     * Disposes the given SSLConfig object if it is not null.
     *
     * @param peer The SSLConfig to dispose.
     */
    public static void disposeQuietly(SSLConfig peer) {
        if (null != peer) {
            peer.dispose();
        }
    }

    /**
     * Gets a {@link TimestampValue} representing the given date.  The new {@link TimestampValue}
     * is obtained from the {@link DataValueFactory}.
     *
     * @param date The date from which the {@link TimestampValue} should be created.
     * @return A {@link TimestampValue} instance obtained from the {@link DataValueFactory}.
     */
    public static TimestampValue getTimestampValue(Date date) {
        TimestampValue value = DataValueFactory.createTimestampValue();
        // The calendar is pinned to UTC so the timestamp does not shift with the host's default
        // time zone.
        SimpleTimeZone tz = new SimpleTimeZone(0, "UTC");
        Calendar calendar = new GregorianCalendar(tz);
        calendar.setTime(date);
        value.set(calendar);
        return value;
    }

    /**
     * Joins the two given qualified unique names with '.'.
     *
     * @param uname1 The LHS qualified unique name.
     * @param uname2 The RHS qualified unique name.
     * @return String which joins the two names with a '.'.
     */
    public static String joinUniqueNames(String uname1, String uname2) {
        // Capacity is both names plus one for the separating '.', so the builder never grows.
        StringBuilder buf = new StringBuilder(uname1.length() + uname2.length() + 1);
        buf.append(uname1).append('.').append(uname2);
        return buf.toString();
    }

    /**
     * Converts the given MDDS hierarchy unique name to a Provider hierarchy unique name.
     *
     * @param mddsHUN The MDDS hierarchy unique name to convert.
     * @return The converted provider hierarchy unique name.
     */
    public static String convertMDDSHUNToProviderHUN(String mddsHUN) {
        // The MDDS HUN is two parts, the first is the dimension and the second is the hierarchy.
        // We want to create a unique name from the hierarchy part.
        String[] parts;
        try {
            // Parse failures are rethrown unchecked; callers only ever see XQERuntimeException for
            // a malformed name.
            parts = UniqueNameParser.parse(mddsHUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // Make sure it is a two part unique name.
        if (parts.length != MDDS_HUN_NUM_PARTS) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid MDDS HUN: " + mddsHUN);
        }

        // Create the hierarchy unique name from the hierarchy part of the produced array of parts
        return UniqueNameGenerator.createUniqueName(parts[1]);
    }

    /**
     * Converts the given MDDS level unique name to a Provider level unique name.
     *
     * @param mddsLUN The MDDS level unique name to convert.
     * @return The converted provider level unique name.
     */
    public static String convertMDDSLUNToProviderLUN(String mddsLUN) {
        // The MDDS LUN is three parts: The dimension, the name of the hierarchy, the name of the
        // level.  Provider LUN just uses the dimension and the level name.  We do "know" that
        // these all have to be a single name part so we can just pull them out of the parsed
        // string array.  They should be parsed as [Dimension Name].[Hierarchy (Level)].[Level Name]
        String[] parts;
        try {
            parts = UniqueNameParser.parse(mddsLUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // Make sure it is a three part unique name.
        if (parts.length != MDDS_LUN_NUM_PARTS) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid MDDS LUN: " + mddsLUN);
        }

        // Create the Level Unique Name including the dimension name and level name
        return UniqueNameGenerator.createUniqueName(parts[0], parts[2]);
    }

    /**
     * Converts the given TM1 level unique name to a MDDS level unique name using the
     * given MDDS hierarchy unique name.
     *
     * @param providerLUN The TM1 level unique name.
     * @param mddsHUN The MDDS hierarchy unique name.
     * @return The converted MDDS level unique name.
     */
    public static String convertProviderLUNToMDDSLUN(String providerLUN, String mddsHUN) {
        // Use the Unique Name Parser to make sure that our provider LUN is a valid unique
        // name and follows the expected form.  The expected format is a list of two unique
        // named parts where the first is the dimension and the second is the level.
        String[] lunParts;
        try {
            lunParts = UniqueNameParser.parse(providerLUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // Make sure it is a two part unique name.
        if (lunParts.length != MDDS_HUN_NUM_PARTS) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid Provider LUN: " + providerLUN);
        }
        // Create an MDDS LUN by creating a qualified unique name of the MDDS HUN and that
        // part of the provider LUN that represents the level part.
        return joinUniqueNames(mddsHUN, UniqueNameGenerator.createSingleNamePart(lunParts[1]));
    }

    /**
     * Creates a common MUN prefix for all the members in the given hierarchy (represented by
     * the provider DUN and HUN).  The prefix is the DUN and HUN joined with '.', followed by
     * ".[@MEMBER].[".  A member MUN is then built by appending the member name component and
     * the closing brace.
     *
     * @param providerDUN The dimension unique name.
     * @param providerHUN The hierarchy unique name.
     * @return The common MUN prefix for members in the given hierarchy.
     */
    public static String createCommonMUNPrefix(String providerDUN, String providerHUN) {
        // Size the builder for the names and the member tag.
        StringBuilder buf = new StringBuilder(providerDUN.length()
                                              + providerHUN.length()
                                              + MEMBER_TAG.length());
        // The capacity leaves out the '.' appended between the names, so the builder may grow
        // once.
        buf.append(providerDUN).append('.').append(providerHUN).append(MEMBER_TAG);
        return buf.toString();
    }

    /**
     * Creates a common MUN prefix for all the members in the default hierarchy of the given
     * dimension.  See {@link #createCommonMUNPrefix(String, String)} for an explanation.
     *
     * @param modelDim The dimension which we are creating the MUN prefix for.
     * @return The MUN prefix for all members in the given dimension.
     */
    public static String createCommonMUNPrefix(IDimension modelDim) {
        // Only the default hierarchy is used; its unique name stands in for the DUN and HUN pair
        // of the other overload.
        IHierarchy modelHier = modelDim.getDefaultHierarchy();

        // Size the builder for the hierarchy unique name and the member tag.
        StringBuilder buf = new StringBuilder(modelHier.getUniqueName().length()
                                              + MEMBER_TAG.length());
        buf.append(modelHier.getUniqueName()).append(MEMBER_TAG);
        return buf.toString();
    }

    /**
     * Creates the provider Unique Name of a member by qualifying the provider hierarchy unique
     * name with the given member unique name component in square brackets.  The component is
     * appended as given, so it must already be escaped.
     *
     * @param providerHUN The provider hierarchy unique name of the member we are creating a
     * provider MUN for.
     * @param uniqueNameComponent The unique name component.
     * @return The provider MUN.
     */
    public static String ceateProviderMUN(String providerHUN, String uniqueNameComponent) {
        // The new string is the HUN and the unique name component separated by some special
        // markers.  Here we account for this extra information, '.[' + ']'
        final int size = THREE;
        // Create one string builder that is sized to the length of all the parts of the
        // resulting MUN.  Then we shouldn't have to grow the array.
        int sbSize = providerHUN.length() + uniqueNameComponent.length() + size;
        StringBuilder buf = new StringBuilder(sbSize);
        // The component is not escaped here; callers must pass it already escaped or the brackets
        // will not balance.
        buf.append(providerHUN).append(".[").append(uniqueNameComponent).append(']');
        return buf.toString();
    }

    /**
     * Create a new MUN by appending a Unique Name component to the common MUN prefix (which should
     * have been created using {@link #createCommonMUNPrefix}.
     *
     * @param munPrefix The prefix of the MUN being created.  This should be a qualified unique
     * name of the hierarchy plus '[@MEMBER].['
     * @param uniqueNameComponent The unique name component.
     * @return The Unique Name.
     */
    public static String createMDDSMUN(String munPrefix, String uniqueNameComponent) {
        // The new string is the common prefix of the MUN, the member component and the brace.
        final int rhsLength = 1;
        int size = munPrefix.length() + uniqueNameComponent.length() + rhsLength;
        StringBuilder buf = new StringBuilder(size);
        // The prefix already ends in ".[@MEMBER].[", so only the closing brace is added.
        buf.append(munPrefix).append(uniqueNameComponent).append(']');
        return buf.toString();
    }

    /**
     * Converts a provider MUN (TM1 member unique name) to the internal representation.
     *
     * @param munPrefix The prefix of the MUN being created.  This should be a qualified unique
     * name of the hierarchy plus the '[@MEMBER].['
     * @param providerMUN The provider MUN.
     * @return The converted MDDS MUN.
     */
    public static String convertProviderMUNToMDDSMUN(String munPrefix, String providerMUN) {
        String component;
        // The contract is that you must use the hierarchy unique name in the common MUN prefix.
        // As such, the provider MUN (which uses the FQN) must have the same hierarchy name.  So
        // it turns out that this is a really simple conversion in all cases.  Just lift the name
        // component.  In fact, we can make these assumptions:
        //
        // 1. If the user is using the default member on TM1 there will be an empty string.
        // 2. If the HUN is the same as the DUN, then provider MUN will have only one '.'.
        // 3. In all other cases, we need only pull out the member name component and ignore
        //    the FQN.
        //
        // All of this made easy by the assertion that the contract is to keep all hierarchy names
        // the same as the dimension name.
        if (!providerMUN.isEmpty()) {
            // If the first and last dot are the same there is only one dot, so the component
            // can be cut out directly between ".[" and the closing brace.
            int dot = providerMUN.indexOf('.');
            // With a single dot the name is taken to be [HUN].[component]; the slice skips ".["
            // and drops the final ']', e.g. [H].[m] gives m. Any escaping in the component is kept
            // as it is.
            if (dot == providerMUN.lastIndexOf('.')) {
                component = providerMUN.substring(dot + 2, providerMUN.length() - 1);
            } else {
                String[] parts;
                // Use the Unique Name Parser to make sure that our MUN is a valid unique name and
                // follows the expected form.  The expected format is two parts, [HUN].[component].
                try {
                    // With more dots the parser is needed, because a '.' may also occur inside a
                    // bracketed name.
                    parts = UniqueNameParser.parse(providerMUN);
                } catch (UniqueNameParserException ex) {
                    throw XQERuntimeException.wrap(ex);
                }

                // Make sure it is a two part unique name.
                if (parts.length != 2) {
                    throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Invalid Provider MUN: " + providerMUN);
                }

                // The parsed part comes back unescaped, so brackets are escaped again before it is
                // embedded.
                component =  UniqueNameParser.escapeSquareBrackets(parts[1]);
            }
        } else {
            // An empty provider MUN yields the prefix followed directly by ']', i.e. an empty
            // component.
            component = "";
        }
        // The new string is the common prefix of the MUN plus the member name component plus
        // the brace.
        final int rhsLength = 1;
        int size = munPrefix.length() + component.length() + rhsLength;
        StringBuilder buf = new StringBuilder(size);
        buf.append(munPrefix).append(component).append(']');
        return buf.toString();
    }

    /**
     * Converts a internal MDDS MUN to a provider  MUN.
     *
     * @param mddsMUN The MDDS MUN
     * @return The converted provider MUN.
     */
    public static String convertMDDSMUNToProviderMUN(String mddsMUN) {
        String[] parts;
        // Use the Unique Name Parser to make sure that our MUN is a valid unique name and follows
        // the expected form.  It is OK to throw an exception since if the MUN is bad, this is a
        // programming error in how we processed the query session result.  The expected format is
        // four parts.  The [DUN].[HUN].[@MEMBER].[component].
        try {
            parts = UniqueNameParser.parse(mddsMUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // Make sure it is a four part unique name then create the MUN from the hierarchy part
        // and the member component.
        if (parts.length != FOUR) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid MDDS MUN: " + mddsMUN);
        }

        // Creates an escaped Provider MUN from a HUN an MUN component.
        return ceateProviderMUN(
                UniqueNameGenerator.createSingleNamePart(parts[1]),
                UniqueNameParser.escapeSquareBrackets(parts[3]));
    }

    /**
     * Extracts the provider dimension unique name from the MDDS Member unique name, returning
     * it as a single part.
     *
     * @param mddsMUN The mddsMUN.
     * @return The provider dimension unique name returned as a single name part.
     */
    public static String extractProviderDUNFromMDDSMUN(String mddsMUN) {
        String[] parts;
        // Use the Unique Name Parser to make sure that our MUN is a valid unique name and
        // follows the expected form.  It is OK to throw an exception since if the MUN is
        // bad, this is a programming error in how we processed the query session result.
        try {
            parts = UniqueNameParser.parse(mddsMUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // Explicitly create and return a new string representing the escaped Provider DUN.
        return UniqueNameGenerator.createSingleNamePart(parts[0]);
    }

    /**
     * Extracts the provider hierarchy unique name from the MDDS Member unique name, returning
     * it as a single part.
     *
     * @param mddsMUN The mddsMUN.
     * @return The provider hierarchy unique name returned as a single name part.
     */
    public static String extractProviderHUNFromMDDSMUN(String mddsMUN) {
        String[] parts;
        // Use the Unique Name Parser to make sure that our MUN is a valid unique name and follows
        // the expected form.  It is OK to throw an exception since if the MUN is bad, this is a
        // programming error in how we processed the query session result.
        try {
            parts = UniqueNameParser.parse(mddsMUN);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        // Explicitly create and return a new string representing the escaped Provider HUN.
        return UniqueNameGenerator.createSingleNamePart(parts[1]);
    }

    /**
     * Extracts the MDDS hierarchy unique name from the MDDS Level unique name.
     *
     * @param mddsLUN The MDDS Level Unique Name.
     * @return The MDDS Hierarchy Unique Name.
     */
    public static String extractMDDSHUNFromMDDSLUN(String mddsLUN) {
        String[] parts;
        // Use the Unique Name Parser to make sure that our LUN is a valid unique name and follows
        // the expected form.  It is OK to throw an exception since if the LUN is bad, this is a
        // programming error in how we processed the query session result.  The expected format
        // is three parts.  The [DUN].[HUN].[LUN]
        try {
            // The limit of 2 keeps only the first two parts, which are rebuilt into the HUN.
            parts = UniqueNameParser.parse(mddsLUN, 2);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // Construct the HUN from the first two name parts of the LUN.
        return UniqueNameGenerator.createUniqueName(parts);
    }

    /**
     * Helper method for extracting the last name part of a unique name.  This will take unique
     * names such as [Market].[Markets].[Product] and pull out the "Product".
     *
     * @param uniqueName The uniqueName.
     * @return The last name part.
     */
    public static String extractLastUniqueNamePart(String uniqueName) {
        String part;
        try {
            part = UniqueNameParser.parseLastIdentifier(uniqueName);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }
        return part;
    }

    /**
     * Creates a property unique name for the given object which must be a member of a dimension
     * or hierarchy.
     *
     * @param dimension The dimension of which property is a member.
     * @param property The property represented by the new property unique name.
     * @return A unique name representing the property.
     */
    public static String createMDDSPUN(TM1Dimension dimension, String property) {
        // We create a unique name from dimension plus the property.
        return joinUniqueNames(dimension.getUniqueName(),
                               UniqueNameGenerator.createSingleNamePart(property));
    }

    /**
     * Creates a property unique name for the given object which must be a member of a dimension
     * or hierarchy.
     *
     * @param hierarchy The hierarchy of which property is a member.
     * @param property The property represented by the new property unique name.
     * @return A unique name representing the property.
     */
    public static String createMDDSPUN(TM1Hierarchy hierarchy, String property) {
        // We create a unique name from the hierarchy unique name plus the property.
        return joinUniqueNames(hierarchy.getUniqueName(),
                               UniqueNameGenerator.createSingleNamePart(property));
    }

    /**
     * Creates a property unique name for the given object which must be a member of a level.
     *
     * @param level The level of which property is a member.
     * @param property The property represented by the new property unique name.
     * @return A unique name representing the property.
     */
    public static String createMDDSPUN(TM1Level level, String property) {
        // We create a unique name from the level unique name plus the property.
        return joinUniqueNames(level.getUniqueName(),
                               UniqueNameGenerator.createSingleNamePart(property));
    }

    /**
     * Find an attribute given a cube and provider PUN ([DUN].[HUN].[LUN].[ATTRIBUTE].
     *
     * @param cube The TM1Cube the attribute should be found in.
     * @param pun The unique name to lookup.
     * @return A TM1Attribute or null if the attribute with the name cannot be found.
     */
    public static TM1Attribute findAttribute(TM1Cube cube, String pun) {
        // Parse the PUN and only consider 2-4 part PUNs.
        String[] parts;
        try {
            parts = UniqueNameParser.parse(pun);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // Only two to four parts are allowed: dimension, hierarchy, level and attribute, with
        // trailing parts optional.
        if (parts.length < 2 || parts.length > FOUR) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid PUN: " + pun);
        }

        String dun = UniqueNameGenerator.createSingleNamePart(parts[0]);
        TM1Dimension dimension = cube.findDimension(dun);
        // Measure dimensions carry no attributes, so they resolve to null just like a dimension
        // that is not found.
        if (null == dimension || dimension.isMeasureDimension()) {
            return null;
        }

        if (parts.length > 2) {
            String providerHUN = UniqueNameGenerator.createSingleNamePart(parts[1]);
            TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUN);

            if (null == hierarchy) {
                return null;
            }

            if (parts.length > THREE) {
                // If the hierarchy is a parent-child hierarchy then the level is null.
                TM1Level level;
                // Parent-child hierarchies have no named levels here, so a four-part PUN in one
                // never resolves.
                if (hierarchy.isParentChild()) {
                    level = null;
                } else {
                    String providerLUN = UniqueNameGenerator.createUniqueName(parts[0], parts[2]);
                    level = hierarchy.findLevel(providerLUN);
                }

                if (null == level) {
                    return null;
                }
                return level.findAttribute(parts[THREE]);

            } else {
                // A three part PUN names an attribute of the hierarchy.
                return hierarchy.findAttribute(parts[2]);
            }
        } else {
            // A two-part PUN names an attribute of the dimension itself.
            return dimension.findAttribute(parts[1]);
        }
    }


     /**
      * This helper method parses through a mdds unique name, and identifies the matching
      * dimension, hierarchy, level or member in the cube.
      *
      * @param metadataSession The MetadataSession used to load members.  It is only used for
      * member unique names.
      * @param cube The TM1Cube which the metadata is contained in.
      * @param mddsUniqueName The unique name of the metadata to find in the hierarchy.
      * @return The metadata identified by the unique name.
      */
    public static TM1Metadata findMetadata(
            TM1MetadataSession metadataSession,
            TM1Cube cube,
            String mddsUniqueName) throws TM1Exception {

        String[] parts;
        try {
            parts = UniqueNameParser.parse(mddsUniqueName);
        } catch (UniqueNameParserException ex) {
            throw XQERuntimeException.wrap(ex);
        }

        // One part names a dimension, two a hierarchy, three a level and four a member; any other
        // count is an internal error.
        if (0 == parts.length || parts.length > FOUR) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid unique name format: " + mddsUniqueName);
        }

        String dun = UniqueNameGenerator.createSingleNamePart(parts[0]);
        TM1Dimension dimension = cube.findDimension(dun);
        if (null == dimension) {
            return null;
        }
        if (1 == parts.length) {
            return dimension;
        }
        String providerHUN = UniqueNameGenerator.createSingleNamePart(parts[1]);
        TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUN);
        if (null == hierarchy) {
            return null;
        }
        if (2 == parts.length) {
            return hierarchy;
        }
        if (THREE == parts.length) {
            // Match level names to ordinal format
            Matcher pcLevelNameMatcher = TM1Constants.PC_LEVEL_NAME_PATTERN.matcher(mddsUniqueName);
            // Level names matching the parent-child ordinal pattern are looked up by number
            // instead of by name.
            if (pcLevelNameMatcher.find()) {
                int levelNumber = Integer.parseInt(pcLevelNameMatcher.group(1));
                return hierarchy.findLevel(levelNumber);
            } else {
                String providerLUN =
                    UniqueNameGenerator.createUniqueName(parts[0], parts[2]);
                return hierarchy.findLevel(providerLUN);
            }
        }
        // Only a four-part name reaches here, so metadataSession is dereferenced only for members;
        // the find methods for dimensions, hierarchies and levels pass null safely.
        String mun = TM1Utils.ceateProviderMUN(providerHUN,
                UniqueNameParser.escapeSquareBrackets(parts[THREE]));
        // Load only the specified member, without any properties.
        return metadataSession.getLoader().loadSingleMember(
            hierarchy,
            mun,
            MetadataQuery.EMPTY_PROPERTY_ARRAY);
    }

   /**
    * Finds a dimension for the given cube and mdds dimension unique name, or null if it
    * cannot be found.
    *
    * @param cube The TM1Cube for which we want to find a dimension
    * @param mddsDUN The mddsDUN.
    * @param mustResolve If True then an exception is thrown when a dimension is not found.
    * @return The dimension or null if it cannot be found.
    */
    public static TM1Dimension findDimension(
        TM1Cube cube,
        String mddsDUN,
        boolean mustResolve) throws TM1Exception {

        // A name that resolves to the wrong kind of metadata, e.g. a hierarchy, is treated the
        // same as not found.
        TM1Metadata metadata  = findMetadata(null, cube, mddsDUN);
        if (null != metadata && TM1MetadataType.DIMENSION == metadata.getType()) {
            return (TM1Dimension) metadata;
        }

        // Throw an exception if we are meant to throw and exception on failure.
        if (mustResolve) {
            throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION, mddsDUN);
        }
        return null;
    }

   /**
    * Finds a hierarchy for the given cube and mdds hierarchy unique name, or null if it
    * cannot be found.
    *
    * @param cube The TM1Cube for which we want to find a hierarchy
    * @param mddsHUN The mddsHUN.
    * @param mustResolve If True then an exception is thrown when a hierarchy is not found.
    * @return The hierarchy or null if it cannot be found.
    */
    public static TM1Hierarchy findHierarchy(
        TM1Cube cube,
        String mddsHUN,
        boolean mustResolve) throws TM1Exception {

        TM1Metadata metadata = findMetadata(null, cube, mddsHUN);
        if (null != metadata && TM1MetadataType.HIERARCHY == metadata.getType()) {
            return (TM1Hierarchy) metadata;
        }

        // Throw an exception if we are meant to throw and exception on failure.
        if (mustResolve) {
            throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_HIERARCHY, mddsHUN);
        }
        return null;
    }

    /**
     * Finds a level for the given TM1Cube, and mdds level unique name, or null if it cannot be
     * found. Since this method does not require a member load, a MetadataSession is not passed
     * to this method.
     *
     * @param cube The TM1Cube for which we want to find a level
     * @param mddsLUN The mddsLUN.
     * @param mustResolve If True then an exception is thrown when a level is not found.
     * @return The level or null if it cannot be found.
     */
    public static TM1Level findLevel(
            TM1Cube cube,
            String mddsLUN,
            boolean mustResolve) throws TM1Exception {

        TM1Metadata metadata = findMetadata(null,  cube, mddsLUN);
        if (null != metadata && TM1MetadataType.LEVEL == metadata.getType()) {
            return (TM1Level) metadata;
        }
        // Throw an exception if we are meant to throw and exception on failure.
        if (mustResolve) {
            throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_LEVEL, mddsLUN);
        }
        return null;
    }

    /**
     * Finds a member for the given session, and mdds member unique name, or null if it
     * cannot be found.  This just returns the member if this is actually a member unique name.
     *
     * @param session The MetadataSession for members.
     * @param cube The TM1Cube which the member must be found in
     * @param mddsMUN The mdds Unique Name of the member to find
     * @param mustResolve If True then an exception is thrown when a member is not found.
     * @return The member or null if it cannot be found.
     */
    public static TM1Member findMember(
        TM1MetadataSession session,
        TM1Cube cube,
        String mddsMUN,
        boolean mustResolve) throws TM1Exception {

        TM1Metadata metadata = findMetadata(session, cube, mddsMUN);
        if (null != metadata && TM1MetadataType.MEMBER == metadata.getType()) {
            return (TM1Member) metadata;
        }
        // Throw an exception if we are meant to throw and exception on failure.
        if (mustResolve) {
            throw new TM1ODPException(TM1MessageKeys.MET_INVALID_UNIQUE_NAME, mddsMUN);
        }
        return null;
    }

    /**
     * Converts a {@link FieldType} to the corresponding {@link IDataType} value.  Boolean,
     * Double and Integer fields map to the boolean, double and long types; all other fields
     * are treated as strings.
     *
     * @param fieldType The field type to be converted
     * @return The {@link IDataType} enumeration value that represents the {@link FieldType}
     * parameter.
     */
    public static IDataType convertFieldTypeToDataType(FieldType fieldType) {
        IDataType type;
        switch(fieldType) {
            case Boolean:
                type = DataTypeFactory.getBooleanType();
                break;
            case Double:
                type = DataTypeFactory.getDoubleType();
                break;
            case Integer:
                type = DataTypeFactory.getLongType();
                break;
            default:
                type = DataTypeFactory.getStringType();
                break;
        }
        return type;
    }


    /**
     * Given a default locale, string representation of the default caption and a map of attribute
     * name -> alias values for a TM1 Member, this method will create a
     * {@link com.norbevia.xqe.util.LocalizedString} for the given caption using the localization
     * information from the {@link TM1AliasTable}, or will use the defaultLocale/caption pair if
     * this information cannot be used.
     *
     * @param defaultLocale The default locale of the cubes this member appears in.
     * @param defaultCaption The default caption for the given  member.
     * @param aliasTable The alias table associated with the dimension of the given member.
     * The alias table may be null, which indicates it is not present.
     * @param dimensionName The name of the dimension used to look up aliases in the alias table.
     * @param aliasValues A map of attribute of attribute names to attribute values for the
     * given member.
     * @return A newly created {@link com.norbevia.xqe.util.LocalizedString} for the given caption.
     */
    public static LocalizedString buildLocalizedCaption(
            Locale defaultLocale,
            String defaultCaption,
            TM1AliasTable aliasTable,
            String dimensionName,
            Map<String, String> aliasValues) {
        // The result is discarded; the call has no effect on the caption built here.
        LocaleConverter.localeToStr(defaultLocale);
        // With no alias table the caption has only the default locale entry.
        if (null == aliasTable) {
            // There does not appear to be any aliasing information, so simply use the
            // default caption info.
            return new LocalizedString(defaultLocale,
                                       defaultCaption);
        }

        // Default to the default caption. Extract more info from the alias information if it
        // turns out to be valid to do so.
        LocalizedString caption = null;

        // Retrieve the set of available languages.
        Set<String> availableLocals = aliasTable.getLocals(dimensionName);

        //Extract the default language only of the default locale string for locale retrieval.
        String defaultLocaleLanguageStr = LocaleConverter.getLanguage(defaultLocale);

        // Check to see if there is a default caption available for our particular locale.
        if (availableLocals.contains(defaultLocaleLanguageStr)) {
            String attributeName = aliasTable.getAttributeName(dimensionName,
                                                               defaultLocaleLanguageStr);
            // Ensure the attribute name was located.
            if (null != attributeName) {
                // Ensure this attribute is contained within the set of aliases for the member.
                String value = aliasValues.get(attributeName);
                // Empty alias values are skipped for the default language so that the default
                // caption is kept.
                if (null != value && !value.isEmpty()) {
                    // Create a new single-valued localized string for the explicit retrieved
                    // locale.
                    caption = new LocalizedString(defaultLocale, value);
                }
            }
        }
        // In the case that a default caption is not registered for this locale, or the language
        // caption associated with the Locale was not located, default to a simple localized string
        // which only uses the default locale.
        if (null == caption) {
            caption = new LocalizedString(defaultLocale, defaultCaption);
        }

        // Every other alias language is added on top of the default entry; the default language is
        // never overwritten here.
        for (String localeStr : availableLocals) {
            // Ignore the default caption.  It has already been processed
            if (localeStr.equals(defaultLocaleLanguageStr)) {
                continue;
            }

            String attributeName = aliasTable.getAttributeName(dimensionName, localeStr);
            if (null != attributeName) {
                String value = aliasValues.get(attributeName);
                // An alias that is present but empty falls back to the default caption, while an
                // absent alias adds no entry for that language.
                if (null != value && !value.isEmpty()) {
                    caption.put(localeStr, value);
                } else if (null != value) {
                    // Use the default caption when the alias exists but is empty.
                    caption.put(localeStr, defaultCaption);
                }
            }
        }
        return caption;
    }

    /**
     * Checks to see if the given string is denotes 'Null'.  This has to do with encoding strings
     * to have special meaning.  We need to do this since we cannot encode something as Null in
     * a string without providing some string representation....
     *
     * @param value The string to check.
     * @return True if the string indicates NULL, false otherwise.
     */
    public static boolean isNullString(String value) {
        // Unlike the other checks, a Java null also counts as the encoded null marker.
        if (null == value) {
            return true;
        } else if (value.length() != 2) {
            return false;
        }
        // The encoded values are exactly two characters: the DC1 marker and a letter, 'n' here.
        return ((value.charAt(0) == DC1) && (value.charAt(1) == 'n'));
    }

    /**
     * Checks to see if the given string is the empty string.
     *
     * @param value The string parameter to be checked.
     * @return True if the given string has length 0, false otherwise. False if the string is
     * null.
     */
    public static boolean isEmptyString(String value) {
        if (null == value) {
            return false;
        }
        return value.length() == 0;
    }

    /**
     * Checks to see if the given string is denotes 'Error'.  This has to do with encoding strings
     * to have special meaning.  We need to do this since we cannot encode something as Error in
     * a string without providing some string representation....
     *
     * @param value The string to check.
     * @return True if the string indicates Error, false otherwise.
     */
    public static boolean isErrorString(String value) {
        if (null == value) {
            return false;
        } else if (value.length() != 2) {
            return false;
        }
        return ((value.charAt(0) == DC1) && (value.charAt(1) == 'e'));
    }

    /**
     * Checks to see if the given string is denotes 'Divide By Zero'.  This has to do with
     * encoding strings to have special meaning.  We need to do this since we cannot encode
     * something as DIV BY 0 in a string without providing some string representation....
     *
     * @param value The string to check.
     * @return True if the string indicates DIV BY 0, false otherwise.
     */
    public static boolean isDivZeroString(String value) {
        if (null == value) {
            return false;
         } else if (value.length() != 2) {
            return false;
        }
        return ((value.charAt(0) == DC1) && (value.charAt(1) == 'd'));
    }

    /**
     * Checks to see if the given string is denotes 'Zero Number'.  This has to do with
     * encoding strings to have special meaning.  We need to do this since we cannot encode
     * something as a zero number in a string without providing some string representation....
     *
     * @param value The string to check.
     * @return True if the string indicates a zero number, false otherwise.
     */
    public static boolean isZeroNumberString(String value) {
        if (null == value) {
            return false;
         } else if (value.length() != 2) {
            return false;
        }
        return ((value.charAt(0) == DC1) && (value.charAt(1) == 'z'));
    }
}
