/*
 * Declares no members beyond the shared temporal format type.
 */
package com.ibm.cognos.qls.format;

public interface IDateTimeValueFormat extends ITemporalValueFormat
{
}
