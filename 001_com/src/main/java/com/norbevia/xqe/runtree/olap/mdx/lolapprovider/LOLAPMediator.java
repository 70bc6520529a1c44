package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * <p>
 * A small class that allows implementations to mediate behavior based on a version number. The basic usage is
 * sketched below:
 * 
 * <pre>
 * LOLAPMediator&lt;Member&gt; mediator = new LOLAPMediator&lt;Member&gt;(enabler, versionSupplier);
 * if (mediator.execute(Condition.LESS_THAN, LOLAPMediator.VBRK_11_8_00600_6, 
 *         this::getAncestorMember)) {
 *     result[0] = mediator.getResult();
 * }
 * </pre>
 * 
 * The enabler is always evaluated first and the version key is only generated when it is enabled.
 * 
 */
public class LOLAPMediator<T> {
    /**
     * Version breaker for 11.8.00600.6.
     */
    public static final String VBRK_11_8_00600_6 = "11.8.00600.6";

    /**
     * The conditions for mediation.
     */
    public enum Condition {
        LESS_THAN, GREATER_OR_EQUAL
    }

    /**
     * Decides whether mediation is enabled.
     */
    private final BooleanSupplier mEnabler;
    /**
     * Caches the version key.
     */
    private final long mVersionKey;

    /**
     * Holds the results from the latest execution.
     */
    private T mResult;

    /**
     * Caches the breaker keys.
     */
    private Map<String, Long> mBreakerCache = new HashMap<String, Long>();

    /**
     * @precondition no {@code null}'s can be passed (will throw NPE)
     * 
     * @param enabler
     * @param version
     *            supplies the current version
     */
    public LOLAPMediator(final BooleanSupplier enabler, final Supplier<String> version) {
        mEnabler = enabler;
        // The version supplier is only called when mediation is enabled; otherwise the key stays
        // -1.
        if (mEnabler.getAsBoolean()) {
            mVersionKey = getVersionKey(version.get());
        }
        else {
            mVersionKey = -1L;
        }
    }

    /**
     * Primary and most low-level mediation. Continues execution if conditions are met.
     * 
     * @param condition
     *            the condition to check regarding the version
     * @param breaker
     *            the version to check against
     * @param expression
     *            the operation to perform if preconditions are met
     * @return {@code true} if the conditions were met and the execution was performed; results can be interrogated via
     *         {@link #getResult()}
     */
    public boolean execute(final Condition condition, final String breaker, final Supplier<T> expression) {
        if (!applicable(condition, breaker)) {
            return false;
        }

        mResult = expression.get();
        return true;
    }

    /**
     * Checks the condition against the version. {@link #mEnabler} is evaluated first.
     * 
     * @param condition
     *            the condition to check regarding the version
     * @param breaker
     *            the version to check against
     * @return {@code true} if the operations should be performed
     */
    public boolean applicable(final Condition condition, final String breaker) {
        // The enabler is checked again on every call, so disabling it later switches mediation off
        // even though the version key was already computed.
        if (!mEnabler.getAsBoolean()) {
            return false;
        }
        long iBreakerKey = getVersionKey(breaker);

        boolean bApplicable = false;

        switch (condition) {
            case LESS_THAN:
                // Keys of -1 (disabled or malformed) and 0 (null) compare below any real version,
                // so LESS_THAN holds for them.
                bApplicable = mVersionKey < iBreakerKey;
                break;
            case GREATER_OR_EQUAL:
                bApplicable = mVersionKey >= iBreakerKey;
        }

        return bApplicable;
    }

    /**
     * @return the result of the most recent execution
     */
    public T getResult() {
        return mResult;
    }

    /**
     * Converts a version string to a long so that subsequent comparisons are cheap.
     * 
     * @param version
     *            a String representation of the version key (i.e "10.2.00400.7")
     * @return the packed key; 0 for {@code null}, -1 if the version does not have four parts
     */
    protected long getVersionKey(final String version) {
        if (null == version) {
            return 0;
        }

        Long cachedKey = mBreakerCache.get(version);

        if (cachedKey != null) {
            return cachedKey.longValue();
        }

        // Packs the parts at bits 40, 32, 8 and 0, e.g. "11.8.00600.6" gives
        // (11<<40)+(8<<32)+(600<<8)+6. The third part must stay below 2^24 and the fourth below
        // 256 or they run into the next field.
        String[] subversions = version.split("\\.");
        if (subversions.length != 4) {
            // Malformed versions are not cached and are split again on every call; parts that are
            // not numbers throw NumberFormatException.
            return -1L;
        }

        // first part from bit 40 up
        long key = Long.parseLong(subversions[0]) << 40;
        // second part from bit 32
        key += Long.parseLong(subversions[1]) << 32;
        // third part from bit 8
        key += Long.parseLong(subversions[2]) << 8;
        // fourth part in the low bits
        key += Long.parseLong(subversions[3]);

        mBreakerCache.put(version, key);

        return key;
    }
}
