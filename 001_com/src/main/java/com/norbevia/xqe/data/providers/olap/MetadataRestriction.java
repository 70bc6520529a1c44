/*
 * Holds metadata query restrictions as a map from RestrictionType to a value, checking each value
 * against the type's declared value class and a few range rules before storing it. Values passed
 * to add and replace go through the class check and validate, so they are non-null and fit the
 * key's class; duplicate(types) goes through add as well. The getters check the stored value's
 * class again on read and return a caller default or null when the key is absent. Keys iterate,
 * and print in toString, in enum declaration order because the map is an EnumMap.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.serializer.XMLElement;
import com.norbevia.xqe.util.xml.serializer.XMLElementMap;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * A typical implementation of IRestrictions
 */
@XMLElement
public class MetadataRestriction implements IRestrictions {
	
    private static final String LOG_MSG_RESTRICTION_TYPE = "RestrictionType ";
    
    private static final String DEFAULT_EVENT_GROUP   = "Metadata.Restrictions";
    /**
     * Format arguments are the restriction, the class it expects and the class that was offered,
     * so CUBE given an Integer reports String as expected and Integer as found.
     */
    private static final String BAD_RESTRICTION_TYPE_MESSAGE = "Restriction %s is of type %s, not %s\n";
	
    @XMLElementMap(itemName = "restriction", keyName = "name", valName = "value")
	EnumMap<RestrictionType, Object> restrictions = new EnumMap<RestrictionType, Object>(RestrictionType.class);
	
    /**
	 * @param restriction see superclass
	 * @param value see superclass
	 */
	@SuppressWarnings("unchecked")
	public void add(RestrictionType restriction, Object value) {
		// A null value passes this check, since isValueAssignableFromObject accepts null, so
		// value.getClass() is only reached for a non-null value; null is then rejected by validate
		// with an XQERuntimeException instead.
		if (!restriction.isValueAssignableFromObject(value)) {
		    StringWriter sw = new StringWriter();
		    PrintWriter w = new PrintWriter(new BufferedWriter(sw));
		    w.format(BAD_RESTRICTION_TYPE_MESSAGE, restriction, restriction.getValueClass(), value.getClass());
			throw new ClassCastException(sw.toString());
		}
		validate(restriction, value);
		
		restrictions.put(restriction, value);
	}
	
	@SuppressWarnings("unchecked")
	private void validate(RestrictionType restriction, Object value) {
		// Null is refused for every type; the error is logged only when the logger is on, but it
		// is thrown either way.
		if (value == null) {
	       	XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
	    			"XQE",
	    			DEFAULT_EVENT_GROUP,
	    			LogLevel.ERROR);
	        if (logger.isOn()) {
	        	logger.log(LOG_MSG_RESTRICTION_TYPE + restriction.name() + " doesn't support null value.");
	        }
	        throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, restriction.name(), (String)value);
		}	
		
		// String-typed restrictions reject the empty string: add(CUBE, "") throws, while any
		// non-empty text is accepted.
		if (String.class.isAssignableFrom(restriction.valueClass)) {
			String val = (String) value;
			if (val.length() == 0) {
				XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
						"XQE",
						DEFAULT_EVENT_GROUP,
						LogLevel.ERROR);
				if (logger.isOn()) {
					logger.log(LOG_MSG_RESTRICTION_TYPE + restriction.name() + " doesn't support empty String value.");
				}
				throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, restriction.name(), value.toString());
			}
		} else if (Integer.class.isAssignableFrom(restriction.valueClass)) {
			// Only LEVEL_NUMBER, FROM and SIZE are range-checked: add(SIZE, -1) throws and
			// add(SIZE, 0) passes, while other Integer types such as SCOPE or DESCENDANTSOPT
			// accept negative values.
			switch (restriction) {
			case LEVEL_NUMBER:
			case FROM:
			case SIZE:
				Integer val = (Integer) value;
				if (val < 0) {
					XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
							"XQE",
							DEFAULT_EVENT_GROUP,
							LogLevel.ERROR);
					if (logger.isOn()) {
						logger.log(LOG_MSG_RESTRICTION_TYPE + restriction.name() + " doesn't support negative Integer value.");
					}
					throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, restriction.name(), value.toString());
				}
				break;
			default:
				// ignore
				break;
			}
		}
		return ;	
	}
	
	/**
	 * @param type see superclass
	 * @return see superclass
	 */
	public boolean contains(RestrictionType type) {
		return restrictions.containsKey(type);
	}
	
	/**
	 * Checks if this IRestrictions contains any value of input EnumSet
	 * @param types see superclass
	 * @return Set of RestrictionType present in type, but not in this restriction
	 */
	public EnumSet<RestrictionType> contains(EnumSet<RestrictionType> types) {
		// Returns null rather than an empty set when every requested type is present, so callers
		// must test for null; the null branch also keeps EnumSet.copyOf from being given an empty
		// list, which it cannot turn into a set.
		List<RestrictionType> missingTypes = new ArrayList<RestrictionType>();
		for (RestrictionType type : types) {
			if (!restrictions.containsKey(type)) {
				missingTypes.add(type);
			}
		}
		return missingTypes.isEmpty() ? null : EnumSet.copyOf(missingTypes);
	}

	/**
	 * @param type see superclass
	 */
	public void remove(RestrictionType type) {
		restrictions.remove(type);
	}
	
	/**
	 * Replace the value in restriction with given value. If the restriction is
	 * not there, add it.
	 * @param type see superclass
	 * @param value see superclass
	 */
	public void replace(RestrictionType type, Object value) {
		// The value is checked before the old entry is removed, so a rejected value leaves the
		// existing one in place; add then validates it a second time.
		validate(type, value);
		
		remove(type);
		add(type, value);
	}

	public void clear() {
		restrictions.clear();
	}
	
	/**
	 * @return see superclass
	 */
	public IRestrictions duplicate() {
		MetadataRestriction answer = new MetadataRestriction();
		// Copies the entries into a new map; the value objects themselves are shared with this
		// instance, not cloned.
		answer.restrictions.putAll(this.restrictions);
		return answer;
	}
	
	/**
	 * @return see superclass
	 */
	public IRestrictions duplicate(RestrictionType... types) {
		MetadataRestriction answer = new MetadataRestriction();		
		for (RestrictionType type : types) {
			Object value = this.restrictions.get(type);
			// Types absent here are skipped, and copied values go back through add, so they are
			// checked again.
			if (null != value) {
				answer.add(type, value);
			}
		}
		return answer;
	}

	/**
	 * @param restriction see superclass
	 * @return see superclass
	 */
	public <T> T getValueOf(RestrictionType restriction) {
		return getValueOf(restriction, null);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getValueOf(RestrictionType restriction, T defaultValue) {
		// A null default passes this check, so the one-argument getValueOf returns null for an
		// absent type.
		if (!restriction.isValueAssignableFromObject(defaultValue)) {
		    StringWriter sw = new StringWriter();
		    PrintWriter w = new PrintWriter(new BufferedWriter(sw));
		    w.format(BAD_RESTRICTION_TYPE_MESSAGE, restriction, restriction.getValueClass(), defaultValue.getClass());
			throw new ClassCastException(sw.toString());
		}
		T answer = defaultValue;
		
		if (restrictions.containsKey(restriction)) {
			Object temp = restrictions.get(restriction);
			// The stored value is checked again on read, so a wrongly typed entry raises a
			// ClassCastException with the formatted message here.
			if (!restriction.isValueAssignableFromObject(temp)) {
			    StringWriter sw = new StringWriter();
			    PrintWriter w = new PrintWriter(new BufferedWriter(sw));
			    w.format(BAD_RESTRICTION_TYPE_MESSAGE, restriction, restriction.getValueClass(), temp.getClass());
				throw new ClassCastException(sw.toString());
			}
			answer = (T) temp;
		} 
				
		return answer;
	}

	@SuppressWarnings("unchecked")
	public <T> T getTypedValueOf(RestrictionType restriction, Class<T> valueType ) {
		// The requested class must be the restriction's value class or a subclass of it: for
		// SCHEMA, String.class passes but Object.class throws. Element classes of collection types
		// are not compared, and an absent type yields null.
		if (!restriction.isValueAssignableFromClass(valueType)) {
		    StringWriter sw = new StringWriter();
		    PrintWriter w = new PrintWriter(new BufferedWriter(sw));
		    w.format(BAD_RESTRICTION_TYPE_MESSAGE, restriction, restriction.getValueClass(), valueType);
			throw new ClassCastException(sw.toString());
		}
		T answer = null;
		
		if (restrictions.containsKey(restriction)) {
			Object temp = restrictions.get(restriction);
			if (!restriction.isValueAssignableFromObject(temp)) {
			    StringWriter sw = new StringWriter();
			    PrintWriter w = new PrintWriter(new BufferedWriter(sw));
			    w.format(BAD_RESTRICTION_TYPE_MESSAGE, restriction, restriction.getValueClass(), temp.getClass());
				throw new ClassCastException(sw.toString());
			}
			answer = (T) temp;
		} 
				
		return answer;
	}

	public String toString() {
		return restrictions.toString();
	}
}
