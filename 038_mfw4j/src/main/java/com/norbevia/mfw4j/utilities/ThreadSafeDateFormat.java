/*
 * Parsing, formatting and configuration all run in synchronized blocks that lock on the wrapped
 * SimpleDateFormat itself, so other code that locks the same instance is also serialized with
 * these calls.
 */
package com.norbevia.mfw4j.utilities;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a SimpleDateFormat instance and synchronizes every access to it,
 * so that a single instance can be shared between threads.
 */
public class ThreadSafeDateFormat implements Serializable, Cloneable {

		private SimpleDateFormat dateFormat;
		
		public ThreadSafeDateFormat(String pattern){
			dateFormat = new SimpleDateFormat(pattern);
		}
		
		public ThreadSafeDateFormat(String pattern, Locale locale){
			dateFormat = new SimpleDateFormat(pattern, locale);
		}
		
		/**
		 * The given instance is kept, not copied; calls made on it directly, outside this wrapper,
		 * take no lock.
		 */
		public ThreadSafeDateFormat(SimpleDateFormat obj){
			dateFormat = obj;
		}
		
		public Date parse(String source) throws ParseException {
			synchronized(dateFormat){
				return dateFormat.parse(source);
			}
		}
		
		public String format(Date date){
			synchronized(dateFormat){
				return dateFormat.format(date);
			}
		}
		
		public String format(Object obj){
			synchronized(dateFormat){
				return dateFormat.format(obj);
			}
		}
		
		/**
		 * Also locked, so a time-zone change cannot interleave with a parse or format in progress.
		 */
		public void setTimeZone(TimeZone zone){
			synchronized(dateFormat){
				dateFormat.setTimeZone(zone);
			}  
		}
		
		public String toPattern(){
			synchronized(dateFormat){
				return dateFormat.toPattern();
			}  
		}
		

	}
