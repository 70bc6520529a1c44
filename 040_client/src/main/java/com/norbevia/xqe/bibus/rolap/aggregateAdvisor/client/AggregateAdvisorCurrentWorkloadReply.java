/*
 * Holds the reply to getCurrentWorkloadForAggregateAdvisor, filled in piece by piece through its
 * setters and add methods: a start and end time, which stay 0 until set, plus lists of package,
 * report and user names.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the result of a getCurrentWorkloadForAggregateAdvisor
 * request.
 */
public class AggregateAdvisorCurrentWorkloadReply
{
	private long startTime;
	private long endTime;
	/**
	 * The lists start empty and are never replaced; each getter returns the list itself, so a
	 * caller's changes to it appear in this reply.
	 */
	private List<String> packageNames = new ArrayList<String>();
	private List<String> reportNames = new ArrayList<String>();
	private List<String> userNames = new ArrayList<String>();
	
	public AggregateAdvisorCurrentWorkloadReply()
	{
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long time)
	{
		startTime = time;
	}
	
	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long time)
	{
		endTime = time;
	}
	
	public List<String> getPackageNames()
	{
		return packageNames;
	}

	public void addPackageName(String name)
	{
		packageNames.add(name);
	}
	
	public List<String> getReportNames()
	{
		return reportNames;
	}

	public void addReportName(String name)
	{
		reportNames.add(name);
	}
	
	public List<String> getUserNames()
	{
		return userNames;
	}

	public void addUserName(String name)
	{
		userNames.add(name);
	}
}
