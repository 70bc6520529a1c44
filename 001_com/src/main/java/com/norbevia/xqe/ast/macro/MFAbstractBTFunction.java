/*
 * Base class for timestamp macro functions. Its helper rewrites T and Z notation, then sets the
 * text on a new timestamp-with-time-zone value.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TimestampWithTZValue;

public abstract class MFAbstractBTFunction extends MFAbstractFunction {

  public static TimestampWithTZValue createTimestampWithTZValueFromString(String timestamp) {

    // Every T is replaced only when a T follows the first character, so yyyy-mm-ddThh:mm:ssZ
    // becomes yyyy-mm-dd hh:mm:ss+00:00.
    if (timestamp.indexOf('T') > 0) {
        timestamp = timestamp.replace('T',' ');
    }

    if (timestamp.indexOf('Z') > 0) {
        timestamp = timestamp.replaceFirst("Z","+00:00");
    }
    TimestampWithTZValue newDateTimeTZ = DataValueFactory.createTimestampWithTZValue();
    newDateTimeTZ.set(timestamp);
    return newDateTimeTZ;
  }

}
