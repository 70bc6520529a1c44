/*
 * Reads a property value as a Date, formats it as a date-only string in UTC and parses that string
 * back in the JVM's default zone. The result is midnight local time on the calendar day the value
 * has in UTC. Any failure is wrapped in an EssbaseRuntimeException that names the property.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.essbase.api.base.IEssValueAny;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EssbaseApiDelta1112 extends EssbaseApiDeltaFactory {
  
  private final DateFormat utcDateFormatter = 
                       DateFormat.getDateInstance();
  private final DateFormat localDateFormatter;
  {
    // Only this formatter is set to UTC; the local one keeps the default zone, and that difference
    // drives the conversion.
    utcDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    localDateFormatter = DateFormat.getDateInstance();
  }
  
  protected Date getDateValueImpl(String propertyName, IEssValueAny propertyValue) {
    Date dateValue = null;
    try {
      Date dateProperty = propertyValue.getDate();

      // DateFormat is not thread-safe, so both shared formatters are used only inside this one
      // lock on the UTC formatter.
      synchronized (utcDateFormatter) {
        // Get and UTC based string.
        String strDate = utcDateFormatter.format(dateProperty);

        // Parsing it in local will give the actual date in "local" time.
        dateValue = localDateFormatter.parse(strDate);
      }

      return dateValue;
    } catch (Exception e) {
      throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_PROPERTY_VALUE_ERROR, e, propertyName);
    }
  }

}
