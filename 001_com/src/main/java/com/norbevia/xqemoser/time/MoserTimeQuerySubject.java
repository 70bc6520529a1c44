/*
 * Extends the query subject with a calendar type and at most one time period per period kind, held
 * in a map that each constructor creates empty. addTimePeriod replaces any period already held for
 * that kind, and getTimePeriod returns null when none was added.
 */
package com.norbevia.xqemoser.time;

import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.HashMap;
import java.util.Map;

public class MoserTimeQuerySubject extends MoserQuerySubject
{
    protected Map<TimePeriodType, MoserTimePeriod> timePeriods;
    protected CalendarType calendarType;

    public MoserTimeQuerySubject(long id, String n)
    {
        super(id, n, -1);

        timePeriods = new HashMap <TimePeriodType, MoserTimePeriod>();
    }

    public MoserTimeQuerySubject(long id, IQuerySubject.QuerySubjectUsageEnum qsUsage, String n)
    {
        super(id, qsUsage, n);

        timePeriods = new HashMap <TimePeriodType, MoserTimePeriod>();
    }

    public void setCalendarType(CalendarType tp)
    {
        calendarType = tp;
    }

    public void addTimePeriod(TimePeriodType t, MoserTimePeriod p)
    {
        timePeriods.put(t, p);
    }

    public MoserTimePeriod getTimePeriod(TimePeriodType t)
    {
        return timePeriods.get(t);
    }
}
