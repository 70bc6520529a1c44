/*
 * Reads a property value as its string form and parses it with the default locale's date format,
 * wrapping any failure in an EssbaseRuntimeException that names the property.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.essbase.api.base.IEssValueAny;

import java.text.DateFormat;
import java.util.Date;

public class EssbaseApiDelta1111 extends EssbaseApiDeltaFactory {

  protected Date getDateValueImpl(String propertyName, IEssValueAny propertyValue) {
    Date dateValue = null;
    try {
      String dateValueStr = propertyValue.getString();
      dateValue = DateFormat.getDateInstance().parse(dateValueStr);
      return dateValue;
    } catch (Exception e) {
      throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_PROPERTY_VALUE_ERROR, e, propertyName);
    }
  }


}
