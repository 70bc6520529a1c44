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

		/**
		 * Every access synchronizes on this instance, since SimpleDateFormat holds mutable state.
		 */
		private SimpleDateFormat dateFormat;
		
		public ThreadSafeDateFormat(String paramString){
			dateFormat = new SimpleDateFormat(paramString);
		}
		
		public ThreadSafeDateFormat(String paramString, Locale paramLocale){
			dateFormat = new SimpleDateFormat(paramString, paramLocale);
		}
		
		/**
		 * The passed instance is shared, not copied, so any outside use of it bypasses the lock.
		 */
		public ThreadSafeDateFormat(SimpleDateFormat obj){
			dateFormat = obj;
		}
		
		public Date parse(String paramString) throws ParseException {
			synchronized(dateFormat){
				return dateFormat.parse(paramString);
			}
		}
		
		public String format(Date paramDate){
			synchronized(dateFormat){
				return dateFormat.format(paramDate);
			}
		}
		
		/**
		 * Works with Date or Number; other types throw IllegalArgumentException from the wrapped
		 * format.
		 */
		public String format(Object paramDate){
			synchronized(dateFormat){
				return dateFormat.format(paramDate);
			}
		}
		
		public void setTimeZone(TimeZone paramTimeZone){
			synchronized(dateFormat){
				dateFormat.setTimeZone(paramTimeZone);
			}  
		}
		
		public String toPattern(){
			synchronized(dateFormat){
				return dateFormat.toPattern();
			}  
		}
		

	}
