/*
 * Holds the inputs that a unit test can set before calling Advisor methods, one plain getter and
 * setter per value. Every value starts out null, false or empty. haveParametersChanged reports
 * whether any of them has since been filled in, but the autonomic flag is not part of that check.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the set of parameters that the Unit Test Framework can
 * set and supply to the various Advisor methods.
 */
public class AdvisorUnitTestParameters
{
	/**
	 * Stays null until setModel is called, and a null here counts as "not supplied" in
	 * haveParametersChanged.
	 */
	private ROLAPMetaCube metaCube = null;
	private boolean autonomic = false;
	private List<Aggregate> aggregateLoadSummary = null;
	private WorkloadSummary workloadSummary = null;
	/**
	 * Starts as an empty string rather than null because haveParametersChanged calls isEmpty on
	 * it, so setWorkloadDirectory must not be given null.
	 */
	private String workloadDirectory = "";
	/**
	 * These three lists start out empty, not null, because haveParametersChanged calls isEmpty on
	 * each of them, so their setters must not be given null.
	 */
	private List<Aggregate> existingDatabaseAggregates = new ArrayList<Aggregate>();
	private List<Aggregate> desiredDatabaseAggregates = new ArrayList<Aggregate>();
	private List<Aggregate> userDefinedAggregates = new ArrayList<Aggregate>();

	// ******************************************************************************
	// Constructor
	// ******************************************************************************
	public AdvisorUnitTestParameters()
	{
		
	}

	// ******************************************************************************
	// Getters and Setters
	// ******************************************************************************
	public ROLAPMetaCube getModel()
	{
		return this.metaCube;
	}

	public void setModel(ROLAPMetaCube aMetaCube)
	{
		this.metaCube = aMetaCube;
	}

	public boolean getAutonomic()
	{
		return this.autonomic;
	}

	public void setAutonomic(boolean autonomicFlag)
	{
		this.autonomic = autonomicFlag;
	}

	public List<Aggregate> getAggregateLoadSummary()
	{
		return this.aggregateLoadSummary;
	}

	public void setAggregateLoadSummary(List<Aggregate> theAggregateLoadSummary)
	{
		this.aggregateLoadSummary = theAggregateLoadSummary;
	}

	public WorkloadSummary getWorkloadSummary()
	{
		return this.workloadSummary;
	}

	public void setWorkloadSummary(WorkloadSummary aWorkloadSummary)
	{
		this.workloadSummary = aWorkloadSummary;
	}

	public String getWorkloadDirectory()
	{
		return this.workloadDirectory;
	}

	public void setWorkloadDirectory(String aWorkloadDirectory)
	{
		this.workloadDirectory = aWorkloadDirectory;
	}

	public List<Aggregate> getExistingDatabaseAggregates()
	{
		// Returns the held list itself, so a caller that adds to it changes what
		// haveParametersChanged sees.
		return this.existingDatabaseAggregates;
	}

	public void setExistingDatabaseAggregates(List<Aggregate> theExistingDatabaseAggregates)
	{
		this.existingDatabaseAggregates = theExistingDatabaseAggregates;
	}

	public List<Aggregate> getDesiredDatabaseAggregates()
	{
		return this.desiredDatabaseAggregates;
	}

	public void setDesiredDatabaseAggregates(List<Aggregate> theDesiredDatabaseAggregates)
	{
		this.desiredDatabaseAggregates = theDesiredDatabaseAggregates;
	}

	public List<Aggregate> getUserDefinedAggregates()
	{
		return this.userDefinedAggregates;
	}

	public void setUserDefinedAggregates(List<Aggregate> theUserDefinedAggregates)
	{
		this.userDefinedAggregates = theUserDefinedAggregates;
	}

	// ******************************************************************************
	// Is there any information in each identified member? Yes: return true, No: return false
	// ******************************************************************************
	public boolean haveParametersChanged()
	{
		// True as soon as any one value differs from its starting state, for example a single
		// aggregate added to the user-defined list; the autonomic flag is not checked.
		boolean parametersChanged = this.metaCube != null || this.aggregateLoadSummary != null || this.workloadSummary != null || !this.workloadDirectory.isEmpty()
				|| !this.existingDatabaseAggregates.isEmpty() || !this.desiredDatabaseAggregates.isEmpty() || !this.userDefinedAggregates.isEmpty()
				;

		return parametersChanged;
	}
}
