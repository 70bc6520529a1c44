/*
 * Estimates the heap footprint in bytes of query values, text, and BigDecimal and BigInteger
 * objects for the running JVM. Static flags are read once at class load from system properties and
 * JVM input arguments, and they pick the Java generation, pointer width and reference compression.
 * These flags choose both a default size for each entry and the configuration key that can
 * override it. loadSizes fills a name-to-size map once, and getSizeOf triggers that load on first
 * use. The size methods add these base sizes to payload sizes rounded up to eight bytes, reading
 * private JDK fields by reflection to reach the arrays inside BigDecimal and BigInteger.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ValueSizeInfo
{
    /**
     * Each constant pairs a name with a 2 by 3 table of fallback sizes in bytes; the name is both
     * the map key and a segment of the configuration key. Row 0 is used on Java 6 and row 1 on any
     * other version. Column 0 is for a 32-bit JVM, column 1 for a 64-bit JVM without compressed
     * references, and column 2 for a 64-bit JVM with them.
     */
    public static enum ValueEntry
    {
        DEFAULT("Default", new int[][]{{16,24,16}, {16,16,16}}),
        OBJECTSIZE("ObjectSize", new int[][]{{16,24,16}, {16,16,16}}),
        PRIMITIVEBOOLEAN("PrimitiveBoolean", new int[][]{{4,4,4}, {4,4,4}}),
        PRIMITIVEINT("PrimitiveInt", new int[][]{{4,4,4}, {4,4,4}}),
        PRIMITIVELONG("PrimitiveLong", new int[][]{{8,8,8}, {8,8,8}}),
        PRIMITIVEDOUBLE("PrimitiveDouble", new int[][]{{8,8,8}, {8,8,8}}),
        OBJECTREFERENCE("ObjectReference",new int[][]{{4,8,4}, {4,8,4}}),
        PRIMITIVEINTARRAY("PrimitiveIntArray",new int[][]{{16,24,16}, {16,16,16}}),
        PRIMITIVEBYTEARRAY("PrimitiveByteArray",new int[][]{{16,32,16}, {16,24,16}}),
        ARRAYLIST("ArrayList",new int[][]{{88,152,88}, {72,128,72}}),
        INTEGER("IntegerValue",new int[][]{{32,48,32}, {24,40,24}}),
        LONG("LongValue",new int[][]{{32,48,32}, {32,40,32}}),
        FLOAT("FloatValue",new int[][]{{32,48,32}, {24,40,24}}),
        DOUBLE("DoubleValue",new int[][]{{32,48,32}, {32,40,32}}),
        SMALLINT("SmallintValue",new int[][]{{32,48,32}, {24,40,24}}),
        SMALLDECIMAL("SmallDecimalValue",new int[][]{{32,48,32}, {32,40,32}}),
        TEXT("TextValue",new int[][]{{88,136,88}, {72,104,72}}),
        DATE("DateValue",new int[][]{{568, 728, 568}, {536, 664, 536}}),
        TIME("TimeValue",new int[][]{{536, 688, 536}, {504, 632, 504}}),
        TIMESTAMP("TimestampValue",new int[][]{{536, 688, 536}, {504, 632, 504}}),
        BIGDECIMALVALUE("BigDecimalValue",new int[][]{{32,56,32 }, {32,48,32}}),
        BIGDECIMAL("BigDecimal",new int[][]{{32,48,32}, {32,40,32}}),
        BIGDECIMAL_SUN("BigDecimal_Sun",new int[][]{{32,48,40}, {32,48,40}}),
        BIGINTEGER("BigInteger",new int[][]{{40,56,40}, {56,72,56}}),
        BIGINTEGER_SUN("BigInteger_Sun",new int[][]{{32,48,40}, {40,40,40}});

        String valueEntryName;
        int[][] defaultSizes = new int[2][3];


        ValueEntry(String name, int[][] defaults)
        {
            valueEntryName = name;
            defaultSizes = defaults;
        }

        String getName()
        {
            return valueEntryName;
        }

        /**
         * Picks the cell from the three static JVM flags; for example, TEXT on a 64-bit non-Java-6
         * JVM with compressed references reads row 1, column 2, which is 72.
         */
        int getDefaultSize()
        {
            if(ISJAVA6)
            {
                if(ISJVM64BIT)
                {
                    if(IS_OBJECT_REFERENCED_COMPRESSED)
                    {
                        return defaultSizes[0][2];
                    }
                    else
                    {
                        return defaultSizes[0][1];
                    }
                }
                else
                {
                    return defaultSizes[0][0];
                }
            }
            else
            {
                if(ISJVM64BIT)
                {
                    if(IS_OBJECT_REFERENCED_COMPRESSED)
                    {
                        return defaultSizes[1][2];
                    }
                    else
                    {
                        return defaultSizes[1][1];
                    }
                }
                else
                {
                    return defaultSizes[1][0];
                }
            }
        }
    }

    /**
     * The vendor and version flags must be declared before IS_OBJECT_REFERENCED_COMPRESSED, whose
     * initializer reads them; static fields initialize in textual order, so moving them below it
     * would leave them still false when it runs.
     */
    private static final boolean ISSUNJAVA = isSunJava();

    private static final boolean ISIBMJAVA = isIBMJava();

    private static final boolean ISJAVA6 = isJava6();

    private static final boolean ISJVM64BIT = isJVM64Bit();

    private static final boolean IS_OBJECT_REFERENCED_COMPRESSED = isObjectReferencedCompressionsSpecified();

    /**
     * An empty map means sizes are not loaded yet; loadSizes swaps in a complete map, and volatile
     * makes that swap visible to readers that do not take the lock.
     */
    private static volatile Map<String, Integer> entries = new HashMap<String, Integer>();

    private static final String BASE_CONFIG = "queryExecution.SizeOf";

    private static final int MASK = -8;

    private static final int C1 = 1;
    private static final int C2 = 2;
    private static final int C3 = 3;
    private static final int C7 = 7;
    private static final int C8 = 8;

    private static final String THIRTY_TWO = "32";
    private static final String SIXTY_FOUR = "64";
    private static final String SIXTY_FOUR_X = "64x";
    private static final String DOT = ".";
    private static final String JAVA_VENDOR = "java.vendor";
    private static final String JAVA_VERSION = "java.version";

    private static boolean isSunJava()
    {
        String vendor = System.getProperty(JAVA_VENDOR);
        if(vendor.contains("Sun") || vendor.contains("Oracle"))
        {
            return true;
        }
        return false;
    }

    private static boolean isIBMJava()
    {
        String vendor = System.getProperty(JAVA_VENDOR);
        if(vendor.contains("IBM"))
        {
            return true;
        }
        return false;
    }

    private static boolean isJava6()
    {
        String version = System.getProperty(JAVA_VERSION);
        // Only versions beginning with 1.6 count; every other version, older or newer, takes the
        // non-Java-6 sizes and the Java7 key.
        return version.startsWith("1.6");
    }

    private static boolean isJVM64Bit()
    {
        // Reads a HotSpot-style property; if it is absent, the JVM is taken as 32-bit.
        String jvmBitSize = System.getProperty("sun.arch.data.model");
        if("64".equals(jvmBitSize))
        {
            return true;
        }
        return false;
    }

    /**
     * Decides whether 64-bit object references are compressed. The first compression flag found in
     * the JVM input arguments settles it, in either of the two accepted spellings. Without such a
     * flag, a 32-bit JVM gives false, an IBM JVM that is not Java 6 gives true, and a Sun or
     * Oracle JVM gives true except on Java 6 update 22. All other cases give false.
     */
    private static boolean isObjectReferencedCompressionsSpecified()
    {
        Boolean compressOn = null;
        List<String> inputArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for(String argument: inputArgs)
        {
            if(argument.equals("-Xcompressedrefs") || argument.equals("-XX:+UseCompressedOops"))
            {
                compressOn = true;
                // Breaking here means an earlier flag wins over a later, contrary one in the
                // argument list.
                break;
            }
            else if(argument.equals("-Xnocompressedrefs") || argument.equals("-XX:-UseCompressedOops"))
            {
                compressOn = false;
                break;
            }
        }

        if(compressOn != null)
        {
            return compressOn;
        }
        else
        {
            if(ISJVM64BIT)
            {
                if(ISIBMJAVA && !ISJAVA6)
                {
                    return true;
                }
                else if(ISSUNJAVA)
                {
                    if(ISJAVA6)
                    {
                        String version = System.getProperty(JAVA_VERSION);
                        // A version such as 1.6.0_22 splits on dots into 1, 6 and 0_22, and the
                        // last part splits on the underscore into 0 and 22; any other shape falls
                        // through to true.
                        String[] versionParts = version.split("\\.");
                        if(versionParts.length == 3)
                        {
                            String updater = versionParts[2];
                            String[] updaterParts = updater.split("_");
                            if(updaterParts.length == 2)
                            {
                                String stringUpdaterNumber = updaterParts[1];
                                if(stringUpdaterNumber.equals("22"))
                                {
                                    return false;
                                }
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private static String buildQualifiedKey(ValueEntry entry)
    {
        String javaVer = "Java";
        if(ISJAVA6)
        {
            javaVer = javaVer + "6";
        }
        else
        {
            javaVer = javaVer + "7";
        }

        String bytesVers = "[@bytes";
        if(ISJVM64BIT)
        {
            if(IS_OBJECT_REFERENCED_COMPRESSED)
            {
                bytesVers = bytesVers + SIXTY_FOUR_X;
            }
            else
            {
                bytesVers = bytesVers + SIXTY_FOUR;
            }
        }
        else
        {
            bytesVers = bytesVers + THIRTY_TWO;
        }

        return BASE_CONFIG + DOT + entry.getName() + DOT + javaVer + bytesVers + "]";
    }

    private ValueSizeInfo()
    {

    }

    /**
     * Returns early once the entries are loaded; they are filled in a map of their own under the
     * class lock and published whole, so a concurrent caller never reads them half filled.
     */
    public static synchronized void loadSizes()
    {
        // The check is repeated under the lock because getSizeOf tests the map without it, so two
        // threads may both arrive here.
        if (entries.size() > 0)
        {
            return;
        }

        XQEConfigurationManager manager = XQEConfigurationManager.getInstance();
        XQEConfiguration configuration = manager.getConfiguration(ServiceEnumeration.XQE);

        String qualifiedKey = null;
        Map<String, Integer> loaded = new HashMap<String, Integer>();
        for (ValueEntry entry : ValueEntry.values())
        {
            qualifiedKey = buildQualifiedKey(entry);
            // A missing key falls back to the entry's default for this JVM; the map is keyed by
            // entry name, not by enum constant.
            int size = configuration.getIntProperty(qualifiedKey, entry.getDefaultSize());
            loaded.put(entry.getName(), size);
        }
        entries = loaded;
    }

    /**
     * Loads sizes on the first call; after that every entry name is in the map, so the lookup
     * never unboxes null.
     */
    public static int getSizeOf( ValueEntry valueEntry)
    {
        if (entries.size() == 0)
        {
            loadSizes();
        }
        return entries.get(valueEntry.getName());
    }

    public static int getSizeOfTextValue(TextValue textValue)
    {
        return getSizeOfTextValue(textValue.getValue());
    }

    /**
     * Adds two bytes per character, rounded up to eight, to the base TEXT size: for "hello", 5
     * chars give 10, rounded up to 16, so with the default of 72 the result is 88.
     */
    public static int getSizeOfTextValue(String strValue)
    {
        int result = getSizeOf(ValueEntry.TEXT);

        int valueLength = strValue.length();
        valueLength = valueLength * 2; // 2 bytes per char.
        valueLength = roundUpToEight(valueLength);
        result = result + valueLength;

        return result;
    }

    /**
     * Sums three parts: the wrapper's base size, the BigDecimal's estimated size and, when
     * reflection can reach it, the size of the BigInteger in its bi field. A null wrapper counts
     * as 0, and a null BigDecimal leaves just the base.
     */
    public static int getSizeOfBigDecimalValue(BigDecimalValue bigDecimalValue)
    {
        int result = 0;
        if (bigDecimalValue == null)
        {
            return result;
        }
        int baseBigDecimalValue = getSizeOf(ValueEntry.BIGDECIMALVALUE);
        result += baseBigDecimalValue;

        BigDecimal bigDecimal = bigDecimalValue.getBigDecimal();
        if (bigDecimal != null)
        {
            result += getSizeOfBigDecimal(bigDecimal);
        }

        BigInteger bigInteger = null;
        if (bigDecimal != null)
        {
            bigInteger = getBigInteger(bigDecimal);
        }

        if (bigInteger != null)
        {
            result += sizeOfBigInteger(bigInteger);
        }

        return result;
    }

    /**
     * Adds 7, then clears the low three bits with MASK: 10 becomes 17 and then 16; 16 stays 16; 0
     * stays 0.
     */
    private static int roundUpToEight(int number)
    {
        return (((number)+(C7)) & (MASK));
    }

    /**
     * Reads the private stringCache field by reflection. It returns null when the field does not
     * exist, holds no String or cannot be accessed, so callers treat null as no cached text.
     */
    private static String getString(BigDecimal bigDecimal)
    {
        Class<?> bdClass = bigDecimal.getClass();
        String bi = null;
        try
        {
            Field field = bdClass.getDeclaredField("stringCache");
            field.setAccessible(true);
            try
            {
                Object fieldValue = field.get(bigDecimal);
                if (fieldValue instanceof String)
                {
                    bi = (String)fieldValue;
                }
                else
                {
                    // Error...this field should contain a String
                    bi = null;
                }
            }
            catch (IllegalAccessException e)
            {
                bi = null;
            }
        }
        catch (NoSuchFieldException e)
        {
            bi = null;
        }
        return bi;
    }

    /**
     * Uses the same reflective pattern for the bi field; a null result tells the caller to leave
     * the BigInteger out of the total.
     */
    private static BigInteger getBigInteger(BigDecimal bigDecimalValue)
    {
        Class<?> bdClass = bigDecimalValue.getClass();
        BigInteger bi = null;
        try
        {
            Field field = bdClass.getDeclaredField("bi");
            field.setAccessible(true);
            try
            {
                Object fieldValue = field.get(bigDecimalValue);
                if (fieldValue instanceof BigInteger)
                {
                    bi = (BigInteger)fieldValue;
                }
                else
                {
                    // Error...this field should contain a BigInteger
                    bi = null;
                }
            }
            catch (IllegalAccessException e)
            {
                bi = null;
            }
        }
        catch (NoSuchFieldException e)
        {
            bi = null;
        }
        return bi;
    }

    /**
     * Reads the named int[] field, mag or digits, from a BigInteger, returning null when the field
     * is absent, of another type or inaccessible.
     */
    private static int[] getIntArray(BigInteger bigInteger, String fieldName)
    {
        Class<?> bdClass = bigInteger.getClass();
        int[] mag ;
        try
        {
            Field field = bdClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            try
            {
                Object fieldValue = field.get(bigInteger);
                if (fieldValue instanceof int[])
                {
                    mag = (int[])fieldValue;
                }
                else
                {
                    // Error...this field should contain a int[]
                    mag = null;
                }
            }
            catch (IllegalAccessException e)
            {
                mag = null;
            }
        }
        catch (NoSuchFieldException e)
        {
            mag = null;
        }
        return mag;
    }

    /**
     * Reads the byte[] magnitude field by reflection, returning null when it is absent, of another
     * type or inaccessible.
     */
    private static byte[] getByteArray(BigInteger bigInteger)
    {
        Class<?> bdClass = bigInteger.getClass();
        byte[] mag ;
        try
        {
            Field field = bdClass.getDeclaredField("magnitude"); // BigInteger from ibm java uses this field
            field.setAccessible(true);
            try
            {
                Object fieldValue = field.get(bigInteger);
                if (fieldValue instanceof byte[])
                {
                    mag = (byte[])fieldValue;
                }
                else
                {
                    // Error...this field should contain a byte[]
                    mag = null;
                }
            }
            catch (IllegalAccessException e)
            {
                mag = null;
            }
        }
        catch (NoSuchFieldException e)
        {
            mag = null;
        }
        return mag;
    }

    /**
     * On a JVM whose vendor is not Sun or Oracle, only the fixed BIGDECIMAL size counts. Otherwise
     * the BIGDECIMAL_SUN base is used and, if the cached string form has been built, its
     * characters add two bytes each, rounded up to eight; for example, 12.5 adds 8.
     */
    public static int getSizeOfBigDecimal(BigDecimal bigDecimal)
    {
        int result = 0;
        if (bigDecimal == null)
        {
            return result;
        }

        // shortcut on non Sun Java.
        if (!ISSUNJAVA)
        {
            result += getSizeOf(ValueEntry.BIGDECIMAL);
            return result;
        }

        result += getSizeOf(ValueEntry.BIGDECIMAL_SUN);

        String stringCache = getString(bigDecimal);

        if (stringCache == null)
        {
            // No string in cache.
            return result;
        }

        // Add the characters of the stringCache.
        int valueLength = stringCache.length();
        valueLength = valueLength * 2; // 2 bytes per char.
        valueLength = roundUpToEight(valueLength);
        result += valueLength;

        return result;
    }

    /**
     * Adds the vendor's base BigInteger size to the array sizes found by reflection. On IBM Java
     * other than version 6 these are a byte[] magnitude and an int[] digits array; elsewhere it is
     * the int[] mag array. Arrays that cannot be read add nothing.
     */
    private static long sizeOfBigInteger(BigInteger bigInteger)
    {
        int result = 0;
        if (bigInteger == null)
        {
            return result;
        }

        int baseOfBigInteger = 0;
        if (ISSUNJAVA)
        {
            baseOfBigInteger = getSizeOf(ValueEntry.BIGINTEGER_SUN);
        }
        else
        {
            baseOfBigInteger = getSizeOf(ValueEntry.BIGINTEGER);
        }
        result += baseOfBigInteger;

        if (ISIBMJAVA && !ISJAVA6)
        {
            byte[] mag = getByteArray(bigInteger);
            if (mag != null)
            {
                result += byteArraySize(mag);
            }

            int[] digits = getIntArray(bigInteger, "digits");

            if (digits != null)
            {
                result += intArraySize(digits);
            }
        }
        else
        {
            int[] mag = getIntArray(bigInteger, "mag");
            if (mag != null)
            {
                result += intArraySize(mag);
            }
        }

        return result;
    }

    /**
     * Models the array as a header plus 8 bytes per started pair of ints: 3 ints give a multiplier
     * of 2, so 16 bytes. Outside Java 6, on a 32-bit JVM or with compressed references, one pair
     * is taken off, so 3 ints add 8 and 1 int adds nothing beyond the header. An empty array
     * counts the header only.
     */
    private static long intArraySize(int[] intArray)
    {
        long result = 0;
        if (intArray == null)
        {
            return result;
        }

        int baseSize = getSizeOf(ValueEntry.PRIMITIVEINTARRAY);
        result += baseSize;

        int length = intArray.length;
        if (length == 0)
        {
            return result;
        }

        int multiplier = (length/2) + (length % 2);
        if(!isJava6() && ((!ISJVM64BIT) || IS_OBJECT_REFERENCED_COMPRESSED))
        {
            multiplier--;
        }
        result += 8 * multiplier;
        return result;
    }


    /**
     * Uses the same model for bytes, with 8 bytes per started group of eight: 8 bytes give 1 group
     * and 9 give 2, so 16 bytes. The same one-group reduction applies outside Java 6 on 32-bit or
     * compressed JVMs.
     */
    public static long byteArraySize(byte[] byteArray)
    {
        long result = 0;
        if (byteArray == null)
        {
            return result;
        }

        int baseSize = getSizeOf(ValueEntry.PRIMITIVEBYTEARRAY);
        result += baseSize;

        int length = byteArray.length;
        if (length == 0)
        {
            return result;
        }

        int multiplier = ((length-1)/8) + 1;

        if(!ISJAVA6 && ((!ISJVM64BIT) || IS_OBJECT_REFERENCED_COMPRESSED))
        {
            multiplier--;
        }

        result += 8 * multiplier;
        return result;
    }
}
