package com.norbevia.xqe.runtree.olap.mdx.util.math;

import java.util.Arrays;

/**
 * Descriptive statistics over the operands of an MDX aggregate. Null slots (operands not filled)
 * are skipped. With no operand the sum is 0 and every other statistic is NaN; the sample variance
 * and deviation need two operands.
 */
public final class Statistics {

    private Statistics() {
    }

    /**
     * Packs the non-null operands to the front and trims only when some were null, e.g. {1, null,
     * 3} gives {1, 3}. The array is always new, so callers may sort it.
     */
    private static double[] values(Double[] ds) {
        double[] values = new double[ds.length];
        int n = 0;
        for (Double d : ds) {
            if (d != null) {
                values[n++] = d.doubleValue();
            }
        }
        return n == ds.length ? values : Arrays.copyOf(values, n);
    }

    public static double getSum(Double[] ds) {
        double sum = 0;
        for (double v : values(ds)) {
            sum += v;
        }
        return sum;
    }

    public static double getMean(Double[] ds) {
        double[] values = values(ds);
        if (values.length == 0) {
            return Double.NaN;
        }
        // Divides by the count of non-null operands, e.g. {2, null, 4} gives 6 / 2 = 3, not 6 / 3.
        return getSum(ds) / values.length;
    }

    /** The middle value, or the mean of the two middle values for an even count. */
    public static double getMedian(Double[] ds) {
        double[] values = values(ds);
        if (values.length == 0) {
            return Double.NaN;
        }
        Arrays.sort(values);
        int mid = values.length / 2;
        // E.g. {4, 1, 3, 2} sorts to {1, 2, 3, 4}, mid is 2, giving (2 + 3) / 2 = 2.5.
        return values.length % 2 == 1 ? values[mid] : (values[mid - 1] + values[mid]) / 2.0;
    }

    public static double getMax(Double[] ds) {
        double[] values = values(ds);
        if (values.length == 0) {
            return Double.NaN;
        }
        // Math.max and Math.min return NaN if either argument is NaN, so one NaN operand makes the
        // result NaN.
        double max = values[0];
        for (double v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    public static double getMin(Double[] ds) {
        double[] values = values(ds);
        if (values.length == 0) {
            return Double.NaN;
        }
        double min = values[0];
        for (double v : values) {
            min = Math.min(min, v);
        }
        return min;
    }

    /** Sum of squared deviations from the mean divided by count - ddof. */
    private static double variance(Double[] ds, int ddof) {
        double[] values = values(ds);
        // With ddof 1, a single operand gives NaN instead of dividing by zero.
        if (values.length - ddof <= 0) {
            return Double.NaN;
        }
        // E.g. {1, 2, 3}: mean 2, squares 2, so the sample variance is 2 / 2 = 1 and the
        // population variance is 2 / 3.
        double mean = getMean(ds);
        double squares = 0;
        for (double v : values) {
            squares += (v - mean) * (v - mean);
        }
        return squares / (values.length - ddof);
    }

    /** Sample variance (divides by n - 1). */
    public static double getVariance(Double[] ds) {
        return variance(ds, 1);
    }

    /** Population variance (divides by n). */
    public static double getVarianceP(Double[] ds) {
        return variance(ds, 0);
    }

    public static double getStdDev(Double[] ds) {
        return Math.sqrt(getVariance(ds));
    }

    public static double getStdDevP(Double[] ds) {
        return Math.sqrt(getVarianceP(ds));
    }
}
