package com.norbevia.xqe.format;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * This class represents the unique identifier for a format property set as
 * known by XQE query processing.  Different format property sets that can
 * produce the same formatted output string may have different FormatId's.
 * The purpose of FormatId is just to denote a unique set of format
 * properties that exists in the same java machine.  FormatId's are
 * only returned by the format service so it is important that this logic
 * be preserved.
 */
public final class FormatId implements Comparable<FormatId>
{
	/**
	 * Counter supplying the next unused format id value.
	 */
	private static final AtomicInteger NEXT_FORMAT_ID = new AtomicInteger(0);

	/**
	 * The initial size for the pool of FormatId objects.  This also equals
	 * the number of default format ids created below.
	 */
	private static final int INITIAL_POOL_SIZE = 16;

	/**
	 * Maps each short id back to its single instance; entries are never removed, so every created
	 * id stays reachable.
	 */
	private static final Map<Short, FormatId> FORMAT_ID_CACHE = new ConcurrentHashMap<>(INITIAL_POOL_SIZE);

	/*
	 * Format ID Aliases
	 */

	/**
	 * This is the format id for format property sets that are invalid
	 * and should not be used such as when a format property set is
	 * null.
	 */
	public static final FormatId INVALID_FORMAT_FID = newInstance();

	/**
	 * This is a string that can be used to describe an invalid format.
	 */
	private static final String INVALID_FORMAT_STRING_ID = "0";

	/**
	 * This is the format id for format properties which will return
	 * the empty string when formatted.
	 */
	public static final FormatId EMPTY_FORMAT_FID = newInstance();

	/* the number format */
	public static final FormatId NUMBER_FORMAT_FID = newInstance();

	/* the percent format */
	public static final FormatId PERCENT_FORMAT_FID = newInstance();

	/* the currency format */
	public static final FormatId CURRENCY_FORMAT_FID = newInstance();

	/* the date format object */
	public static final FormatId DATE_FORMAT_FID = newInstance();

	/* the datetime format object */
	public static final FormatId DATETIME_FORMAT_FID = newInstance();
	
	/* the time format object */
	public static final FormatId TIME_FORMAT_FID = newInstance();
	
	/* the interval format object */
	public static final FormatId INTERVAL_FORMAT_FID = newInstance();
	
	/* the string format object */
	public static final FormatId STRING_FORMAT_FID = newInstance();
	
	/* the custom format object */
	public static final FormatId CUSTOM_FORMAT_FID = newInstance();

	/* the time format (with timezone) object */
	public static final FormatId TIMETZ_FORMAT_FID = newInstance();

	/* the datetime format object (with timezone) */
	public static final FormatId DATETIMETZ_FORMAT_FID = newInstance();
	
	/**
	 * The default ids are created in declaration order from counter value 0, so INVALID_FORMAT_FID
	 * is 0 and the sixteen defaults take 0 to 15; isDefaultFormatId depends on this count matching
	 * INITIAL_POOL_SIZE.
	 */
	public static final FormatId INTEGER_FORMAT_FID = newInstance();
	
	public static final FormatId DEFAULT_NUMBER_FORMAT_FID = newInstance();
	
	public static final FormatId DEFAULT_LONG_FORMAT_FID = newInstance();

	/**
	 * unique id
	 */
	private final short formatId;

	/**
	 * The unique identifier for the format which is a CRC32 value. 
	 */
	private String cachedFormatStringId = null;
	
	/**
	 * Private constructor keeps control over creating instances of this class.
	 */
	private FormatId()
	{
		formatId = getNextFormatId();
	}

	/**
	 * Get the next format id.
	 */
	private static short getNextFormatId()
	{
		// The int counter is narrowed to short, so after 32768 ids the values wrap negative and
		// can collide with earlier ids in the cache and in equals.
		return (short) NEXT_FORMAT_ID.getAndIncrement();
	}

	/**
	 * Create a new FormatId instance.
	 * @return The newly created FormatId instance.
	 */
	static FormatId newInstance()
	{
		FormatId id = new FormatId();
		// Registering in the cache lets getInstance return this same object for its short value.
		FORMAT_ID_CACHE.put(id.formatId, id);
		return id;
	}

	/**
	 * Get the FormatId instance associated with the specified formatId
	 * @param formatId The format id to retrieve the corresponding instance.
	 * @return The instance if found, else null if it does not exist.
	 */
	public static FormatId getInstance(short formatId)
	{
		// Returns null for a value never handed out by newInstance.
		return FORMAT_ID_CACHE.get(formatId);
	}

	/**
	 * Tells if the specified formatId identifies one of the default formats.
	 */
	public static boolean isDefaultFormatId(FormatId id)
	{
		// Negative wrapped ids also pass this test, since only the upper bound is checked.
		return id.formatId < INITIAL_POOL_SIZE;						  
	}

	
	@Override
	public boolean equals(Object id)
	{
		// Check for reference equality
		if (this == id)
		{
			return true;
		}

		// check for instanceof FormatId
		if (!(id instanceof FormatId))
		{
			return false;
		}

		// Compare the internal id values
		return (((FormatId) id).formatId == formatId);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, which compares only the short value.
		return (int)formatId;
	}

	@Override
	public int compareTo(FormatId id)
	{
		if (null == id)
		{
			// A null argument sorts after every id here, the reverse of ComparableBoolean.
			return -1;
		}
		else if (formatId < id.formatId)
		{
			return -1;
		}
		else if (formatId > id.formatId)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public String toString()
	{
		return Integer.toString(formatId);
	}

	public boolean isInvalid()
	{
		return equals(INVALID_FORMAT_FID);
	}

	/**
	 * Return the internal value contained by the FormatId.
	 */
	public short getInternalValue()
	{
		return formatId;
	}

	/** 
	 * Return the format string id representing the unique identifier
	 * for the format.  Currently this is a CRC32 value.  The result is
	 * computed once and cached.
	 */
	public String getFormatStringId()
	{
		// The cache is written without synchronization; concurrent callers may compute it twice
		// but get the same string.
		if (null != cachedFormatStringId)
		{
			return cachedFormatStringId;
		}
		if (isInvalid())
		{
			cachedFormatStringId = INVALID_FORMAT_STRING_ID;

			return cachedFormatStringId;
		}

 
		FormatService formatService = FormatService.getInstance();
	 
		String v5FormatString = formatService.retrieveFormatString(this);
		
		// A null format string shares the invalid string id "0" with the invalid format itself.
		if (null == v5FormatString)
		{
			cachedFormatStringId = INVALID_FORMAT_STRING_ID;
		}
		else
		{
			CRC32 crc = new CRC32();
			// getBytes uses the platform default charset, so the checksum of non-ASCII format
			// strings can differ between machines.
			crc.update(v5FormatString.getBytes());
			cachedFormatStringId = Long.toString(crc.getValue());
		}

		return cachedFormatStringId;
	}
	
}
