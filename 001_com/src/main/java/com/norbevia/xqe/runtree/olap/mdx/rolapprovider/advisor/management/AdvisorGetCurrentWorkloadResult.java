/*
 * Extends the command result with a workload's start and end times and the package, report and
 * user names gathered for it. The three lists start empty and grow through the add methods. The
 * getters return those same lists, so changes a caller makes to them show here. tearDown clears
 * the lists and then the inherited messages.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;

import java.util.ArrayList;
import java.util.List;

public class AdvisorGetCurrentWorkloadResult extends AdvisorCommandResult
{
    /**
     * Both times stay 0 until a setter is called.
     */
    private long startTime;
    private long endTime;
    private List<String> packageNames;
    private List<String> reportNames;
    private List<String> userNames;

    public AdvisorGetCurrentWorkloadResult(AggregateAdvisorState state)
    {
        super(state);

        this.packageNames = new ArrayList<String>();
        this.reportNames = new ArrayList<String>();
        this.userNames = new ArrayList<String>();
    }

    public long getStartTime()
    {
        return this.startTime;
    }

    public void setStartTime(long time)
    {
        this.startTime = time;
    }

    public long getEndTime()
    {
        return this.endTime;
    }

    public void setEndTime(long time)
    {
        this.endTime = time;
    }

    public List<String> getPackageNames()
    {
        return this.packageNames;
    }

    /**
     * Names are appended as given, so duplicates and nulls are kept in order.
     */
    public void addPackageName(String name)
    {
        this.packageNames.add(name);
    }

    public List<String> getReportNames()
    {
        return this.reportNames;
    }

    public void addReportName(String name)
    {
        this.reportNames.add(name);
    }

    public List<String> getUserNames()
    {
        return this.userNames;
    }

    public void addUserName(String name)
    {
        this.userNames.add(name);
    }

    @Override
    public void tearDown()
    {
        if (this.reportNames != null)
        {
            if (!this.reportNames.isEmpty())
            {
                this.reportNames.clear();
            } 
        }
        if (this.packageNames != null)
        {
            if (!this.packageNames.isEmpty())
            {
                this.packageNames.clear();
            } 
        }
        if (this.userNames != null)
        {
            if (!this.userNames.isEmpty())
            {
                this.userNames.clear();
            } 
        }

        // The parent call comes last so that the message list is cleared as well.
        super.tearDown();
    }
}
