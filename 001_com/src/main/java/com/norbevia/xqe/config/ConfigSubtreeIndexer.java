package com.norbevia.xqe.config;

import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This object simplifies parsing repeating sub-trees of the configuration file.
 *
 *	<pre>
 * Do not attempt to add this as a member variable to a this configuration.  It should
 * not live long enough to run into re-indexing problems etc.
 * This is intended to be created and used exclusively in any function where parsing is
 * being performed.  
 * 
 *	</pre> 
 */
public class ConfigSubtreeIndexer {

	private String base = null;
	/**
	 * Maps each logical column name given to addKey to the key suffix appended after base(index).
	 */
	private Map<String, String> keys = new HashMap<String, String>();
	
	public ConfigSubtreeIndexer(String key)  {
		base = key;
	}
	
	public void addKey(String name, String key)  {
		keys.put(name, key);
	}
	
	/**
	 * Reads the live configuration on every call, so the count changes as rows are added or
	 * removed.
	 */
	public int getSize()  {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		XQESubConfiguration subConfiguration = configuration.getChildren(base);
		return subConfiguration.getSize();
	}
	
	public String getProperty(int index, String name)  {
		XQESubConfiguration subConfiguration = findIndex(index);
		if (subConfiguration == null)  {
			return null;
		}
		return subConfiguration.getString(keys.get(name), (String) null);
	}
	
	public Integer getIntProperty(int index, String name)  {
		// A missing or non-numeric value reaches parseInt as null or bad text and throws
		// NumberFormatException.
		return XQEIntegerPool.getInteger(Integer.parseInt(getProperty(index, name)));
	}
	
	public void setProperty(int index, String name, String value)  {
		XQESubConfiguration subConfiguration = findIndex(index);
		if (subConfiguration == null)  {
			return;
		}
		subConfiguration.setString(keys.get(name), value);
	}
	
	private String buildKey(int index)  {
		// With base "providers.provider" and index 2 this gives "providers.provider(2)", and a
		// suffix such as "[@name]" is appended after it.
		return base + "(" + index + ")";
	}
	
	public int addRow(Map<String, String> row)  {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		try  {
			// Holding the write lock keeps the row count and the new row's writes together. The
			// nested read lock in getSize and the nested write lock in setProperty are allowed
			// because the lock is reentrant.
			configuration.lockWrite();
			// the next index is also how many entries there currently are
			int index = getSize();
			Iterator<Map.Entry<String, String>> it = row.entrySet().iterator();
			while (it.hasNext())  {
				Map.Entry<String, String> pairs = it.next();
				String key = buildKey(index) + keys.get(pairs.getKey());
				configuration.setProperty(key, pairs.getValue());
			}
			return index;
		}
		finally  {
			configuration.releaseWrite();
		}
	}

	/**
	 * @return index of the new empty row
	 */
	public int addEmptyRow()  {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		try  {
			configuration.lockWrite();
			// the next index is also how many entries there currently are
			int index = getSize();
			Iterator<String> it = keys.values().iterator();
			while (it.hasNext())  {
				String key = it.next();
				String configKey = buildKey(index) + key;
				// Every registered key is written as an empty string, so the new row exists with
				// all its columns.
				configuration.setProperty(configKey, "");
			}
			return index;
		}
		finally  {
			configuration.releaseWrite();
		}
	}

	public void removeRow(int index)  {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		try  {
			configuration.lockWrite();
			Iterator<String> it = keys.values().iterator();
			while (it.hasNext())  {
				String key = it.next();
				String configKey = buildKey(index) + key;
				
				// if any of these fail it likely means that our configuration is  malformed
				// we shall work around this by just removing what is there, I won't worry
				// about the sequencing.
				String test = configuration.getStringProperty(configKey, (String) null);
				if (test != null)  {
					configuration.clearPropertyValue(configKey);
				}
			}
		}
		finally  {
			configuration.releaseWrite();
		}
	}
	
	/**
	 * Returns null for a negative index or one at or past the row count; otherwise returns the
	 * subconfiguration positioned on that row.
	 */
	private XQESubConfiguration findIndex(int index)  {
		if (index < 0)  {
			return null;
		}
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		XQESubConfiguration subConfiguration = configuration.getChildren(base);
		if (index >= subConfiguration.getSize())  {
			// we're not searching if they mean the particular order, so we only 
			// need to compare against the size.
			return null;
		}
		// Later getString and setString calls act on the row selected here.
		subConfiguration.index(index);
		return subConfiguration;
	}
}
