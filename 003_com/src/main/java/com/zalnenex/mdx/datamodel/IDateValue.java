package com.zalnenex.mdx.datamodel;

import java.util.Date;

/**
 * A value that reads as a date.
 */
public interface IDateValue {

    /**
     * May be null, as for a DateValue built without a date.
     */
    public Date getDate();
}
