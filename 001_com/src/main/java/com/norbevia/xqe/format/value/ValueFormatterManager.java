/*
 * Maps format type names to value formatters through a lazily created singleton. getInstance goes
 * through SingletonHelper, whose initializeImpl hook calls initialize to build the map, so
 * getValueFormatter depends on that hook having run first. There are five names but only two
 * formatter instances, each shared by several names.
 */
package com.norbevia.xqe.format.value;

import com.norbevia.xqe.util.SingletonHelper;

import java.util.HashMap;
import java.util.Map;

public class ValueFormatterManager {
	private Map<String, IValueFormatter> valueFormatterMap;
	
	private static SingletonHelper<ValueFormatterManager> singletonHelper =
		new SingletonHelper<ValueFormatterManager>(){

			@Override
			protected ValueFormatterManager newInstance() {
				return new ValueFormatterManager();
			}

			@Override
			protected void releaseImpl(ValueFormatterManager theInstance) {
			}

			@Override
			protected void initializeImpl(ValueFormatterManager theInstance) {
				theInstance.initialize();
		}
		};

	public static ValueFormatterManager getInstance() {
		return singletonHelper.getInstance();
	}

	private void initialize() {
		IValueFormatter valueFormatter = null;
		
	// One DateTimeValueFormatter serves all three date and time names, and one
	// NumberValueFormatter serves both numberFormat and currencyFormat.
	valueFormatterMap = new HashMap<String, IValueFormatter>();
		
	valueFormatter = new DateTimeValueFormatter();
	valueFormatterMap.put("dateTimeFormat", valueFormatter);
	valueFormatterMap.put("dateFormat", valueFormatter);
	valueFormatterMap.put("timeFormat", valueFormatter);
	
	valueFormatter = new NumberValueFormatter();
	valueFormatterMap.put("numberFormat", valueFormatter);
	valueFormatterMap.put("currencyFormat", valueFormatter);
	}

	public IValueFormatter getValueFormatter(String format) {
		// Unregistered names return null from the map.
		return valueFormatterMap.get(format);
	}
}
