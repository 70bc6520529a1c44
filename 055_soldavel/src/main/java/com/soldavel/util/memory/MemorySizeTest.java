package com.soldavel.util.memory;

import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.values.BlobValue;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.ClobValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.FloatValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.lang.ref.Reference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

public final class MemorySizeTest
{
    /**
     * Every per-value size is a heap difference divided by this count, so a larger count spreads
     * array headers and measurement noise more thinly. Each primitive run also allocates one array
     * of this many elements.
     */
    public static final int OBJECT_COUNT        = 100000;
    /**
     * The number of runs per type; the median of the runs is reported, and because this number is
     * even, that median is the mean of the two middle runs.
     */
    public static final int TEST_FREQUENCY      = 10;

    private static MemorySizeTest memorySizeTest = null;
    private static Object lockObject = new Object();

    /* Cache the memory sizes so we only have to do this once.
     */
    private static Properties memorySizes = null;

    /* Force garbage collection.
     */
    static void doGc()
    {
        // The loop repeats gc() until two successive freeMemory() readings match, so the heap has
        // settled before a reading is taken. Because mem starts at 0, gc() runs at least once
        // unless free memory is already exactly 0. There is no iteration cap, so a heap whose free
        // memory keeps changing keeps this loop running.
        for (long mem = 0L; Runtime.getRuntime().freeMemory() != mem; )
        {
            Runtime.getRuntime().gc();
            mem = Runtime.getRuntime().freeMemory();
        }
    }

    /* Return the heap memory in use after forcing garbage collection.
     */
    static long usedMemory()
    {
        doGc();
        // This is the used heap at this moment: committed heap minus its free part. Each size
        // method takes this twice and divides the difference by OBJECT_COUNT, so allocations from
        // other threads in between are counted too. Each keeps its objects reachable past the
        // second reading (reachabilityFence), or the collection here may free them first.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private MemorySizeTest() {}

    /**
     * Get an instance of this MemorySizeTest object.
     *
     * @return the shared MemorySizeTest instance.
     */
    public static MemorySizeTest getInstance()
    {
        // getInstance() and getMemorySizes() use the same lock, so the instance is created at most
        // once.
        synchronized (lockObject)
        {
            if (memorySizeTest == null)
            {
                memorySizeTest = new MemorySizeTest();
            }
        }

        return memorySizeTest;
    }

    /**
     * Determine the median value in the specified array of integers.
     *
     * @param value Target array to be evaluated.
     *
     * @return the median integer value.
     */
    private int getMedianSize(int[] value)
    {
        if (value != null)
        {
            // Arrays.sort mutates the array the caller passed in.
            Arrays.sort(value);

            int length = value.length;
            if (length == 0)
            {
                // -1 is returned for an empty or null array; the size methods always pass
                // TEST_FREQUENCY entries.
                return -1;
            }

            // The array is sorted in place, so callers see their array reordered. For an even
            // length the two middle values are averaged with integer division. For example, {8, 8,
            // 16, 16} gives (8 + 16) / 2 = 12. With TEST_FREQUENCY at 10 the even branch is always
            // the one taken.
            int midpoint = length / 2;
            if (length % 2 == 0)
            {
                return (value[midpoint - 1] + value[midpoint]) / 2;
            }
            else
            {
                return value[midpoint];
            }
        }
        else
        {
            return -1;
        }
    }

    /**
     * Determine the size of a character value in bytes, for the particular
     * platform.
     *
     * @return the character size value, in bytes.
     */
    private int sizeOfChar()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            char[] objects = null;

            // For primitives, the array is allocated between the two readings, so the per-element
            // figure is the array's total size divided by OBJECT_COUNT. For example, 100000 ints
            // take 400000 bytes plus a header; dividing by 100000 truncates the header away and
            // gives 4.
            before = usedMemory();
            objects = new char [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = 'c';
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            // Integer division truncates, so anything smaller than one byte per element is lost,
            // and so is the array header. The result can be zero or negative if the heap shrinks
            // between the two readings more than the array adds. An outlier like that is why the
            // median is taken rather than a single run.
            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            // Clearing the reference lets the next run's first reading collect this array, so
            // earlier runs do not stay in the baseline.
            objects = null;
        }

        return getMedianSize(size);
    }

    /**
     * Determine the size of a boolean value in bytes, for the particular
     * platform.
     *
     * @return the boolean size value, in bytes.
     */
    private int sizeOfBoolean()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            boolean [] objects = null;

            before = usedMemory();
            objects = new boolean [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = true;
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a short value in bytes, for the particular
     * platform.
     *
     * @return the short size value, in bytes.
     */
    private int sizeOfShort()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            short[] objects = null;

            before = usedMemory();
            objects = new short[OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = (short) i;
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an integer value in bytes, for the particular
     * platform.
     *
     * @return the integer size value, in bytes.
     */
    private int sizeOfInt()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            int [] objects = null;

            before = usedMemory();
            objects = new int [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = i;
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a long value in bytes, for the particular
     * platform.
     *
     * @return the long size value, in bytes.
     */
    private int sizeOfLong()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            long [] objects = null;

            before = usedMemory();
            objects = new long [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = (long) i;
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a float value in bytes, for the particular
     * platform.
     *
     * @return the float size value, in bytes.
     */
    private int sizeOfFloat()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            float [] objects = null;

            before = usedMemory();
            objects = new float [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = (float) 1;
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a double value in bytes, for the particular
     * platform.
     *
     * @return the double size value, in bytes.
     */
    private int sizeOfDouble()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            double [] objects = null;

            before = usedMemory();
            objects = new double [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = (double) 1;
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a BigDecimal value in bytes, for the particular
     * platform.
     *
     * @return the BigDecimal size value, in bytes.
     */
    private int sizeOfBigDecimal()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            BigDecimal [] objects = null;

            before = usedMemory();
            objects = new BigDecimal [OBJECT_COUNT];
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                // new BigDecimal(0.0) is created on every iteration, so each element is a separate
                // instance plus whatever it holds internally. The count also includes the array,
                // as for primitives.
                objects [i] = new BigDecimal(0.0);
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a BooleanValue value in bytes, for the particular
     * platform.
     *
     * @return the BooleanValue size value, in bytes.
     */
    private int sizeOfBooleanValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a BooleanValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        BooleanValue init_value = DataValueFactory.createBooleanValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            BooleanValue [] objects = null;

            // The array is allocated before the first reading, so its OBJECT_COUNT reference slots
            // are left out. The difference then covers only the objects the factory returns,
            // including anything each one allocates internally.
            objects = new BooleanValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createBooleanValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of a VarcharValue value in bytes, for the particular
     * platform.
     *
     * @return the VarcharValue size value, in bytes.
     */
    private int sizeOfVarcharValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a VarcharValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        VarcharValue init_value = DataValueFactory.createVarcharValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            VarcharValue [] objects = null;

            objects = new VarcharValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createVarcharValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an SmallintValue value in bytes, for the particular
     * platform.
     *
     * @return the SmallintValue size value, in bytes.
     */
    private int sizeOfSmallintValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time an SmallintValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        SmallintValue init_value = DataValueFactory.createSmallintValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            SmallintValue [] objects = null;

            objects = new SmallintValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createSmallintValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an IntegerValue value in bytes, for the particular
     * platform.
     *
     * @return the IntegerValue size value, in bytes.
     */
    private int sizeOfIntegerValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a IntegerValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        IntegerValue init_value = DataValueFactory.createIntegerValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            IntegerValue [] objects = null;

            objects = new IntegerValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createIntegerValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an LongValue value in bytes, for the particular
     * platform.
     *
     * @return the LongValue size value, in bytes.
     */
    private int sizeOfLongValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a LongValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        LongValue init_value = DataValueFactory.createLongValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            LongValue [] objects = null;

            objects = new LongValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createLongValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an DecimalValue value in bytes, for the particular
     * platform.
     *
     * @return the DecimalValue size value, in bytes.
     */
    private int sizeOfDecimalValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a DecimalValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        DecimalValue init_value = DataValueFactory.createDecimalValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            DecimalValue [] objects = null;

            objects = new DecimalValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createDecimalValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an FloatValue value in bytes, for the particular
     * platform.
     *
     * @return the FloatValue size value, in bytes.
     */
    private int sizeOfFloatValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a FloatValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        FloatValue init_value = DataValueFactory.createFloatValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            FloatValue [] objects = null;

            objects = new FloatValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createFloatValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an DoubleValue value in bytes, for the particular
     * platform.
     *
     * @return the DoubleValue size value, in bytes.
     */
    private int sizeOfDoubleValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a DoubleValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        DoubleValue init_value = DataValueFactory.createDoubleValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            DoubleValue [] objects = null;

            objects = new DoubleValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createDoubleValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an DateValue value in bytes, for the particular
     * platform.
     *
     * @return the DateValue size value, in bytes.
     */
    private int sizeOfDateValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a DateValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        DateValue init_value = DataValueFactory.createDateValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            DateValue [] objects = null;

            objects = new DateValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createDateValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an TimeValue value in bytes, for the particular
     * platform.
     *
     * @return the TimeValue size value, in bytes.
     */
    private int sizeOfTimeValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a TimeValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        TimeValue init_value = DataValueFactory.createTimeValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            TimeValue [] objects = null;

            objects = new TimeValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createTimeValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an TimestampValue value in bytes, for the particular
     * platform.
     *
     * @return the TimestampValue size value, in bytes.
     */
    private int sizeOfTimestampValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a TimestampValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        TimestampValue init_value = DataValueFactory.createTimestampValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            TimestampValue [] objects = null;

            objects = new TimestampValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createTimestampValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an IntervalDayTimeValue value in bytes, for the particular
     * platform.
     *
     * @return the IntervalDayTimeValue size value, in bytes.
     */
    private int sizeOfIntervalDayTimeValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a IntervalDayTimeValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        IntervalDayTimeValue init_value =
                DataValueFactory.createIntervalDayTimeValue(IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE);
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            IntervalDayTimeValue [] objects = null;

            objects = new IntervalDayTimeValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createIntervalDayTimeValue(IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE);
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an BlobValue value in bytes, for the particular
     * platform.
     *
     * @return the BlobValue size value, in bytes.
     */
    private int sizeOfBlobValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a BlobValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        BlobValue init_value = DataValueFactory.createBlobValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            BlobValue [] objects = null;

            objects = new BlobValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createBlobValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an ClobValue value in bytes, for the particular
     * platform.
     *
     * @return the ClobValue size value, in bytes.
     */
    private int sizeOfClobValue()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time a ClobValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        ClobValue init_value = DataValueFactory.createClobValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            ClobValue [] objects = null;

            objects = new ClobValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createClobValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an Object reference value in bytes, for the particular
     * platform.
     *
     * @return the Object reference size value, in bytes.
     */
    private int sizeOfObjectReference()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            MemorySizeTest.Foo [] objects = null;

            before = usedMemory();
            objects = new MemorySizeTest.Foo [OBJECT_COUNT];
            // Only the array is allocated here and its slots stay null, so the difference is the
            // array header plus OBJECT_COUNT reference slots. For example, 400016 bytes / 100000
            // gives 4 after integer division, and 800016 bytes gives 8.
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);

    }

    /**
     * Determine the size of an Object in bytes, for
     * the particular platform.
     *
     * @return the Object size value, in bytes.
     */
    private int sizeOfObject()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            MemorySizeTest.Bar [] objects = new MemorySizeTest.Bar [OBJECT_COUNT];
            long before, after;

            // This Bar is created before the first reading, so it is not counted. Its variable is
            // never read.
            MemorySizeTest.Bar obj = new MemorySizeTest.Bar();
            // The Bar array is allocated before this reading, so the difference covers only the
            // OBJECT_COUNT Bar instances and not the array's reference slots.
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = new MemorySizeTest.Bar();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);
    }

    /**
     * Determine the size of an XmlValue object, in bytes, for the particular
     * platform.
     *
     * @return the XmlValue object size, in bytes.
     */
    private int sizeOfXmlValueObject()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time an XmlValue is instantiated from DataValueFactory
         * the resulting size is biased
         */
        XmlValue init_value = DataValueFactory.createXmlValue();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            XmlValue [] objects = null;

            objects = new XmlValue [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = DataValueFactory.createXmlValue();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);
    }

    /**
     * Determine the size of a Java ArrayList object, in bytes, for the particular
     * platform.
     *
     * @return the Java ArrayList object size, in bytes.
     */
    private int sizeOfJavaArrayList()
    {
        int[] size = new int[TEST_FREQUENCY];
        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            size[indx] = 0;
        }

        /* If we do not do this here,
         * then the first time an ArrayList is instantiated
         * the resulting size is biased
         */
        ArrayList init_value = new ArrayList();
        init_value = null;

        for (int indx = 0; indx < TEST_FREQUENCY; indx++)
        {
            long before, after;
            ArrayList [] objects = null;

            objects = new ArrayList [OBJECT_COUNT];
            before = usedMemory();
            for (int i = 0; i < OBJECT_COUNT; i++)
            {
                objects [i] = new ArrayList();
            }
            after = usedMemory();
            Reference.reachabilityFence(objects);

            size[indx] = (int) ((after - before) / OBJECT_COUNT);
            objects = null;
        }

        return getMedianSize(size);
    }

    /**
     * Return an instance of a Properties entity containing values for the set
     * of data values sizes determined by this module.
     *
     * @return Properties entity containing data values sizes.
     */
    public Properties getMemorySizes()
    {
        synchronized (lockObject)
        {
            // All measurements run only once, on the first call; later calls return the same
            // cached Properties instance. Holding lockObject during the whole measurement makes
            // concurrent first callers wait instead of measuring twice. It also blocks
            // getInstance() until the measurements finish, because both use the same lock.
            if (memorySizes == null)
            {
                // Every value is stored as a decimal string, so readers must parse it. A value of
                // -1 means the median received no data.
                memorySizes = new Properties();

                /* Java primitives.
                 */
                memorySizes.setProperty("Size.boolean", String.valueOf(sizeOfBoolean()));
                memorySizes.setProperty("Size.char", String.valueOf(sizeOfChar()));
                memorySizes.setProperty("Size.short", String.valueOf(sizeOfShort()));
                memorySizes.setProperty("Size.int", String.valueOf(sizeOfInt()));
                memorySizes.setProperty("Size.long", String.valueOf(sizeOfLong()));
                memorySizes.setProperty("Size.float", String.valueOf(sizeOfFloat()));
                memorySizes.setProperty("Size.double", String.valueOf(sizeOfDouble()));
                memorySizes.setProperty("Size.BigDecimal", String.valueOf(sizeOfBigDecimal()));

                /* XQE data values.
                 */
                memorySizes.setProperty("Size.BooleanValue", String.valueOf(sizeOfBooleanValue()));
                memorySizes.setProperty("Size.SmallintValue", String.valueOf(sizeOfSmallintValue()));
                memorySizes.setProperty("Size.IntegerValue", String.valueOf(sizeOfIntegerValue()));
                memorySizes.setProperty("Size.LongValue", String.valueOf(sizeOfLongValue()));
                memorySizes.setProperty("Size.DecimalValue", String.valueOf(sizeOfDecimalValue()));
                memorySizes.setProperty("Size.FloatValue", String.valueOf(sizeOfFloatValue()));
                memorySizes.setProperty("Size.DoubleValue", String.valueOf(sizeOfDoubleValue()));
                memorySizes.setProperty("Size.VarcharValue", String.valueOf(sizeOfVarcharValue()));
                memorySizes.setProperty("Size.DateValue", String.valueOf(sizeOfDateValue()));
                memorySizes.setProperty("Size.TimeValue", String.valueOf(sizeOfTimeValue()));
                memorySizes.setProperty("Size.TimestampValue", String.valueOf(sizeOfTimestampValue()));
                memorySizes.setProperty("Size.IntervalDayTimeValue", String.valueOf(sizeOfIntervalDayTimeValue()));
                memorySizes.setProperty("Size.BlobValue", String.valueOf(sizeOfBlobValue()));
                memorySizes.setProperty("Size.ClobValue", String.valueOf(sizeOfClobValue()));

                /* Java objects.
                 */
                memorySizes.setProperty("Size.Object", String.valueOf(sizeOfObject()));
                // Measured after Size.Object. These calls run in order under the lock, so each
                // measurement starts from the heap that the previous one left behind once it has
                // been collected.
                memorySizes.setProperty("Size.ObjectReference", String.valueOf(sizeOfObjectReference()));

                /* XQE classes.
                 */
                memorySizes.setProperty("Size.XmlValue", String.valueOf(sizeOfXmlValueObject()));

                /* Java classes.
                 */
                memorySizes.setProperty("Size.ArrayList", String.valueOf(sizeOfJavaArrayList()));
            }
        }

        // This is the shared cached instance, so changes a caller makes to it are seen by every
        // later caller.
        return memorySizes;
    }

    /**
     * Helper class for determining the data values sizes on a target system.
     */
    private static class Foo
    {
        /**
         * Foo has a single int field, but sizeOfObjectReference only uses Foo as an array element
         * type and never creates a Foo.
         */
        int i;
    }

    /**
     * Helper class for determining the data values sizes on a target system.
     */
    private static class Bar
    {
        /**
         * Bar holds a single reference field, so a measured Bar is an object header plus one
         * reference, rounded to the VM's alignment.
         */
        Foo f;
    }

    /**
     * Run a memory size test on this platform.
     */
    public static void runTest()
    {
        // Triggers the full measurement on the first call. That is TEST_FREQUENCY runs for each
        // type, and each reading loops on garbage collection, so this can take a long time.
        MemorySizeTest mst = MemorySizeTest.getInstance();
        Properties memSizes = mst.getMemorySizes();

        // Dump the sizes.
        for (Enumeration<?> e = memSizes.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String value = memSizes.getProperty(key);
            XQEDebugLog.out.println(key + "=" + value);
        }
    }


    /**
     * Prints every measured size to the debug log as key=value lines.
     */
    public static void main(String[] args)
    {
        runTest();
    }
}
