/*
 * Holds the options for one aggregate advisor run: the constructor sets every default, setters
 * replace them, and a few derived checks tell callers whether a filter or in-database output is in
 * effect. Size limits default to 1 GB in memory and 10 GB in database, the run time limit to 60,
 * and the aggregate and workload query counts to 50, 25 and 100. The time, weekday and
 * report-usage filters start switched off through sentinel values that the is... methods test. The
 * three name lists are handed out as the stored lists themselves, so callers can change them.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdvisorRequestParameters {

    /**
     * The product is computed in int arithmetic, but 1024 cubed is 1073741824, below
     * Integer.MAX_VALUE, so it does not overflow before widening to long.
     */
    private static final long ONE_GB = 1024 * 1024 * 1024;

    /**
     * ONE_GB is a long, so this multiply is done in long and gives 10737418240, which would not
     * fit in an int.
     */
    private static final long TEN_GB = 10 * ONE_GB;

    private static final int SIXTY_MINS = 60;

    private boolean includeWorkloadInfo;

    private boolean useWorkloadOnly;

    private boolean userDefinedAggregatesOnly;

    private long inMemoryAggregatesLimit;

    private long inDatabaseAggregatesLimit;

    /**
     * AdvisorRecommendTask logs this value as minutes and starts its limit enforcer only when it
     * is above zero, so zero or less means no limit.
     */
    private int runTimeLimit;

    private long startTime;

    private long endTime;

    private int daysOfTheWeek;

    private int reportUsage;

    private List<String> reportNames;

    private List<String> packageNames;

    private List<String> userNames;

    private int maxNumberOfInMemoryAggregates;

    private int maxNumberOfInDatabaseAggregates;

    private int maxWorkloadQueriesToConsider;

    private boolean includeAllAdditiveMeasures;

    private boolean enableTestFeatures;

    private boolean isExcludeNonAdditiveMeasures;

    private boolean inMemoryAggregatesMustMatchInDatabaseAggregates;

    private long maxNumberOfInMemoryAggregateCells;

    public AdvisorRequestParameters() {
        includeWorkloadInfo = false;
        useWorkloadOnly = false;
        userDefinedAggregatesOnly = false;

        inMemoryAggregatesLimit = ONE_GB;
        inDatabaseAggregatesLimit = TEN_GB;

        runTimeLimit = SIXTY_MINS;

        // A start of 1 keeps isFilterOnTimePeriod false until a caller sets a start later than 1,
        // while the end defaults to the moment of construction.
        startTime = 1; // we should only care if its greater than one
        endTime = System.currentTimeMillis();
        // An empty bitmask means no weekday filter; see isFilterOnDaysOfTheWeek.
        daysOfTheWeek = 0x00;
        // Integer.MAX_VALUE is the "no filter" sentinel tested by isFilterOnReportUsage.
        reportUsage = Integer.MAX_VALUE;
        reportNames = new ArrayList<String>();
        packageNames = new ArrayList<String>();
        userNames = new ArrayList<String>();

        maxNumberOfInMemoryAggregates = 50;
        maxNumberOfInDatabaseAggregates = 25;
        maxWorkloadQueriesToConsider = 100;

        includeAllAdditiveMeasures = false;

        enableTestFeatures = false;

        isExcludeNonAdditiveMeasures = false;

        inMemoryAggregatesMustMatchInDatabaseAggregates = false;

        maxNumberOfInMemoryAggregateCells = 0L;
    }

    public void setIncludeWorkloadInfo(boolean flag) {
        includeWorkloadInfo = flag;
    }

    public boolean getIncludeWorkloadInfo() {
        return includeWorkloadInfo;
    }

    public void setUseWorkloadOnly(boolean flag) {
        useWorkloadOnly = flag;
    }

    public boolean getUseWorkloadOnly() {
        return useWorkloadOnly;
    }

    public void setUserDefinedAggregatesOnly(boolean flag) {
        userDefinedAggregatesOnly = flag;
    }

    public boolean getUserDefinedAggregatesOnly() {
        return userDefinedAggregatesOnly;
    }

    public long getInMemoryAggregatesLimit() {
        return inMemoryAggregatesLimit;
    }

    public void setInMemoryAggregatesLimit(long limit) {
        inMemoryAggregatesLimit = limit;
    }

    /**
     * In-database aggregates count as requested only for a positive limit; setting zero or a
     * negative value turns them off.
     */
    public boolean isInDatabaseAggregatesRequested() {
        return inDatabaseAggregatesLimit > 0;
    }

    public long getInDatabaseAggregatesLimit() {
        return inDatabaseAggregatesLimit;
    }

    public void setInDatabaseAggregatesLimit(long limit) {
        inDatabaseAggregatesLimit = limit;
    }

    public int getRunTimeLimit() {
        return runTimeLimit;
    }

    public void setRunTimeLimit(int limit) {
        runTimeLimit = limit;
    }

    /**
     * A new Date is built on each call, so changing the returned object leaves the stored value as
     * it was.
     */
    public Date getStartTime() {
        return new Date(startTime);
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public Date getEndTime() {
        return new Date(endTime);
    }

    public void setEndTime(long time) {
        endTime = time;
    }

    /**
     * Both bounds must exceed 1: with the default start of 1 this is false, and after
     * setStartTime(1000) with the default end it becomes true.
     */
    public boolean isFilterOnTimePeriod() {
        return startTime > 1 && endTime > 1;
    }

    public int getDaysOfTheWeek() {
        return daysOfTheWeek;
    }

    public void setDaysOfTheWeek(int days) {
        daysOfTheWeek = days;
    }

    public boolean isFilterOnDaysOfTheWeek() {
        return daysOfTheWeek != 0;
    }

    /**
     * Every bit in the mask must be set, not just one: with days 0b0101, mask 0b0100 gives true
     * but mask 0b0110 gives false; a mask of 0 always gives true.
     */
    public boolean isFilterOnDay(int dayMask) {
        return (daysOfTheWeek & dayMask) == dayMask;
    }

    public void setReportUsage(int numberOfReports) {
        reportUsage = numberOfReports;
    }

    public int getReportUsage() {
        return reportUsage;
    }

    /**
     * Both 0 and Integer.MAX_VALUE switch the filter off, as does any negative count.
     */
    public boolean isFilterOnReportUsage() {
        return reportUsage > 0 && reportUsage < Integer.MAX_VALUE;
    }

    public List<String> getReportNames() {
        return reportNames;
    }

    public void addReportName(String name) {
        reportNames.add(name);
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    public void addPackageName(String name) {
        packageNames.add(name);
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public void addUserName(String name) {
        userNames.add(name);
    }

    public int getMaxNumberOfInMemoryAggregates() {
        return maxNumberOfInMemoryAggregates;
    }

    public void setMaxNumberOfInMemoryAggregates(int count) {
        // Counts below 1 are raised to 1, so passing 0 or a negative number stores 1; the next two
        // setters do the same.
        count = Math.max(count, 1);
        maxNumberOfInMemoryAggregates = count;
    }

    public int getMaxNumberOfInDatabaseAggregates() {
        return maxNumberOfInDatabaseAggregates;
    }

    public void setMaxNumberOfInDatabaseAggregates(int count) {
        count = Math.max(count, 1);
        maxNumberOfInDatabaseAggregates = count;
    }

    public int getMaxWorkloadQueriesToConsider() {
        return maxWorkloadQueriesToConsider;
    }

    public void setMaxWorkloadQueriesToConsider(int count) {
        count = Math.max(count, 1);
        maxWorkloadQueriesToConsider = count;
    }

    public boolean getIncludeAllAdditiveMeasures() {
        return includeAllAdditiveMeasures;
    }

    public void setIncludeAllAdditiveMeasures(boolean flag) {
        includeAllAdditiveMeasures = flag;
    }

    public boolean isEnableTestFeatures() {
        return enableTestFeatures;
    }

    public void setEnableTestFeatures(boolean flag) {
        enableTestFeatures = flag;
    }

    public boolean isExcludeNonAdditiveMeasures() {
        return isExcludeNonAdditiveMeasures;
    }

    public void setExcludeNonAdditiveMeasures(boolean excludeNonAdditiveMeasures) {
        isExcludeNonAdditiveMeasures = excludeNonAdditiveMeasures;
    }

    public boolean isInMemoryAggregatesMustMatchInDatabaseAggregates() {
        return inMemoryAggregatesMustMatchInDatabaseAggregates;
    }

    public void setInMemoryAggregatesMustMatchInDatabaseAggregates(boolean flag) {
        inMemoryAggregatesMustMatchInDatabaseAggregates = flag;
    }

    public long getMaxNumberOfInMemoryAggregateCells() {
        return maxNumberOfInMemoryAggregateCells;
    }

    public void setMaxNumberOfInMemoryAggregateCells(long theMaxNumberOfInMemoryAggregateCells) {
        this.maxNumberOfInMemoryAggregateCells = theMaxNumberOfInMemoryAggregateCells;
    }
}
