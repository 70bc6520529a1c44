/*
 * Holds a chore's run interval as separate day, hour, minute and second counts, fixed at
 * construction and only read afterward; Chore.getFrequency returns one.
 */
package com.ibm.norbevia.tm1;

/** Represents the chore running frequency
 * 
 */
public class ChoreFrequency
{
    private int m_nDays;
    private int m_nHours;
    private int m_nMinutes;
    private int m_nSeconds;

	/**
	 * Stores the counts as given, with no range check or normalization.
	 */
	public ChoreFrequency(int nDays, int nHours, int nMinutes, int nSeconds)
	{
		m_nDays = nDays;
		m_nHours = nHours;
		m_nMinutes = nMinutes;
		m_nSeconds = nSeconds;
	}
	
	public int getNumberOfDays()
	{
		return m_nDays;
	}

	public int getNumberOfHours()
	{
		return m_nHours;
	}
	
	public int getNumberOfMinutes()
	{
		return m_nMinutes;
	}
	
	public int getNumberOfSeconds()
	{
		return m_nSeconds;
	}

	public long getTime()
	{
		return 1;
	}
	
}
