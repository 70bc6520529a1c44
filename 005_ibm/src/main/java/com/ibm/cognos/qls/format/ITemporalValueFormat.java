/*
 * Common parent of the date, date-time and time format types; adds nothing to IValueFormat.
 */
package com.ibm.cognos.qls.format;

import com.ibm.cognos.aurora.api.format.IValueFormat;

public interface ITemporalValueFormat extends IValueFormat
{

}
