package com.ibm.cognos.aurora.qls.query.provider.connection;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;
import com.ibm.cognos.aurora.api.query.provider.connection.IExpirationPolicy;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnection;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionPool;
import com.ibm.cognos.aurora.core.util.LocaleUtil;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AbstractProviderConnection - base class for provider connections extending IProviderConnection.
 * 
 * This class enforces the generic checks and behavior required by a provider connection.<BR/>
 * Validation requests are blocked for VALIDATION_BLOCKING_PERIOD ms after the last validation.<BR/>
 * <BR/>
 * Subclasses need to implement provider specific close/validate behavior.
 * 
 */
public abstract class AbstractProviderConnection implements IProviderConnection {

	/**
	 * In milliseconds; validate() only calls validateImpl() again once more than 15000 ms have
	 * passed since the last check.
	 */
	private final static int VALIDATION_BLOCKING_PERIOD = 15000; // checking every 15 seconds

	private final IDataProvider mProvider;
	private final IConnectionSpec mConnSpec;
	private IExpirationPolicy mExpirationPolicy = null;
	private ProviderConnectionPool mPool = null;

	// internal state flags
	private final AtomicBoolean mInUse = new AtomicBoolean(true);
	private final AtomicBoolean mClosed = new AtomicBoolean(false);
	private volatile boolean mInvalid = false;

	// validation and statistics
	private final long mCreatedTimestamp = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
	private volatile long mLastBorrowedTimestamp = mCreatedTimestamp;
	private volatile long mLastReturnedTimestamp = mCreatedTimestamp;
	/**
	 * Starting at 0 makes the first validate() call always run validateImpl(), because the elapsed
	 * value exceeds the period.
	 */
	private volatile long mLastValidatedTimestamp = 0;

	// Constructor
	public AbstractProviderConnection(IDataProvider provider, IConnectionSpec connSpec) {
		mProvider = provider;
		// The spec is duplicated, so later changes to the caller's spec do not reach this
		// connection.
		mConnSpec = connSpec.duplicate();
	}

	// Getter/Setters
	public final IDataProvider getProvider() {
		return mProvider;
	}

	public final IConnectionSpec getConnectionSpec() {
		return mConnSpec;
	}

	public final IExpirationPolicy getExpirationPolicy() {
		return mExpirationPolicy;
	}

	public final void setExpirationPolicy(IExpirationPolicy policy) {
		mExpirationPolicy = policy;
	}

	@Override
	public final boolean isInUse() {
		return mInUse.get();
	}

	public final boolean isClosed() {
		return mClosed.get();
	}

	public final long aliveTime() {
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - mCreatedTimestamp;
	}

	@Override
	public final long idleTime() {
		if (isInUse()) {
			return 0;
		}
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - mLastReturnedTimestamp;
	}

	public final long inUseTime() {
		if (isInUse()) {
			return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - mLastBorrowedTimestamp;
		}
		return 0;
	}

	public final void close() {
		// Can't close a connection that is not in use
		if (!isInUse()) {
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
					"Illegal State: Connection must be borrowed to be closed.");
		}
		// compareAndSet ensures closeImpl() runs at most once, even under concurrent close calls.
		if (mClosed.compareAndSet(false, true)) {
			closeImpl();
		}
	}

	public final boolean validate() {
		// Can't validate a connection that is not in use
		if (!isInUse()) {
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
					"Illegal State: Connection must be borrowed to be validated.");
		}
		// Once invalid or closed, the connection stays failed and validateImpl() is never called
		// again.
		if (mInvalid || isClosed()) {
			return false;
		}
		// Validation requests are blocked for VALIDATION_BLOCKING_PERIOD ms after the last validation
		if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - mLastValidatedTimestamp > VALIDATION_BLOCKING_PERIOD) {
			mLastValidatedTimestamp = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
			mInvalid = !validateImpl();
		}
		// Inside the blocking period this returns the result of the last check without contacting
		// the provider.
		return !mInvalid;
	}

	public final void invalidate() {
		// Can't invalidate a connection that is not in use
		if (!isInUse()) {
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
					"Illegal State: Connection must be borrowed to be invalidated.");
		}
		mInvalid = true;
	}

	/**
	 * The pool uses this to flip the in-use flag atomically when a connection is borrowed or
	 * returned.
	 */
	final boolean casInUse(boolean expected, boolean update) {
		return mInUse.compareAndSet(expected, update);
	}

	/**
	 * The pool stamps a real borrow (true) or return (false) here; its own short claims for
	 * validation or removal leave the timestamps alone.
	 */
	final void stampInUse(boolean inUse) {
		long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		if (inUse) {
			mLastBorrowedTimestamp = now;
		} else {
			mLastReturnedTimestamp = now;
		}
	}

	public final IProviderConnectionPool getConnectionPool() {
		return mPool;
	}

	final void setConnectionPool(ProviderConnectionPool pool) {
		mPool = pool;
	}

	public final void returnToPool() {
		// Can't return to pool if no pool was set
		if (null == mPool) {
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
					"Illegal State: Connection was not associated with a pool.");
		}
		// Can't return a connection that is not in use
		if (!isInUse()) {
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
					"Illegal State: Connection must be borrowed to be returned to a pool.");
		}
		mPool.returnToPool(this);
	}

	// ---------------------------------------------------------------------------------------
	// Subclass interface
	// ---------------------------------------------------------------------------------------

	protected abstract boolean validateImpl();

	protected abstract void closeImpl();

	// ---------------------------------------------------------------------------------------
	// Static helper utilities
	// ---------------------------------------------------------------------------------------

	// Checks matching of two String Connection parameters
	public static boolean matchString(IConnectionSpec connSpec, IConnectionSpec requestedSpec, String parameterName) {
		Object value1 = connSpec.getParameterValue(parameterName);
		Object value2 = requestedSpec.getParameterValue(parameterName);
		if (null == value1) {
			return (null == value2);
		} else if (null == value2) {
			return false;
		}
		// check equality
		return value1.equals(value2);
	}

	// Checks matching of two String Connection parameters ignoring case
	public static boolean matchStringIgnoreCase(IConnectionSpec connSpec1, IConnectionSpec connSpec2, String parameterName) {
		String value1 = connSpec1.getParameterStringValue(parameterName);
		String value2 = connSpec2.getParameterStringValue(parameterName);
		if (null == value1) {
			return null == value2;
		} else if (null == value2) {
			return false;
		}
		// check equality
		return value1.equalsIgnoreCase(value2);
	}

	// Checks matching of two Integer Connection parameters
	public static boolean matchInteger(IConnectionSpec connSpec1, IConnectionSpec connSpec2, String parameterName) {
		Integer value1 = connSpec1.getParameterIntegerValue(parameterName);
		Integer value2 = connSpec2.getParameterIntegerValue(parameterName);
		if (null == value1) {
			return null == value2;
		} else if (null == value2) {
			return false;
		}
		// check equality
		return value1.equals(value2);
	}

	// Checks matching of two Locale Connection parameters
	public static boolean matchLocale(IConnectionSpec connSpec1, IConnectionSpec connSpec2, String parameterName) {

		String strLocale1 = connSpec1.getParameterStringValue(parameterName);
		String strLocale2 = connSpec2.getParameterStringValue(parameterName);

		if (null == strLocale1) {
			return null == strLocale2;
		} else if (null == strLocale2) {
			// Unlike the other matchers, a missing requested locale counts as a match to any
			// connection locale.
			return true;
		}

		// check equality
		Locale locale1 = LocaleUtil.localeFromString(strLocale1);
		Locale locale2 = LocaleUtil.localeFromString(strLocale2);

		if (!locale1.getLanguage().equals(locale2.getLanguage())) {
			return false;
		}

		// A connection locale with no country matches only a request with no country. A request
		// with no country matches any country on the same language: "en_US" satisfies "en", but
		// "en" does not satisfy "en_US".
		if (locale1.getCountry().length() == 0) {
			return (locale2.getCountry().length() == 0);
		}
		if (locale2.getCountry().length() == 0) {
			return true;
		}

		return locale1.getCountry().equals(locale2.getCountry());
	}

}
