/*
 * Collects elapsed time, CPU time and row counts for retrieval nodes of the run tree. begin and
 * end bracket one timed step: the start stamps live in thread-local fields, so end must run on the
 * same thread as its begin. Both do nothing unless that thread's mode is SERIAL, a trace exists
 * and profiling is on. Deltas go into the node totals; commitToSeries turns the totals into a
 * per-strategy average and clears them, and the getters fall back to the sum of those averages
 * while the totals are zero.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;

public abstract class XProfileInfoCollector extends XNode
{
	private static final long serialVersionUID = 1L;

	public enum ProfileMode
	{
		SERIAL, NESTED
	}

	/**
	 * Per-thread mode; a thread that never called setMode is treated as SERIAL by getMode.
	 */
	private final ThreadLocal<ProfileMode> mMode = new ThreadLocal<ProfileMode>();
	private final ThreadLocal<Long> mLocalElapsedTime = new ThreadLocal<Long>();
	private final ThreadLocal<Long> mLocalCpuTime = new ThreadLocal<Long>();
	/**
	 * Averages added by commitToSeries; read only when the live totals are zero, and cleared by
	 * resetProfilingInfo.
	 */
	private final List<Long> mElapsedTimeSeries = new ArrayList<Long>();
	private final List<Long> mCpuTimeSeries = new ArrayList<Long>();

	public synchronized void begin()
	{
		switch (getMode())
		{
			case SERIAL:
				XQETrace trace = getTrace();
				if (trace != null)
				{
					startTimer(trace);
				}
				break;
			default:
				break;
		}
	}

	public synchronized void end()
	{
		switch (getMode())
		{
			case SERIAL:
				XQETrace trace = getTrace();
				if (trace != null)
				{
					stopTimer(trace);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void startTimer(XQETrace traceObj)
	{
		if (!QueryEngineLoggingUtils.isProfilingEnabled(traceObj))
		{
			return;
		}
		mLocalElapsedTime.set(System.nanoTime());
		mLocalCpuTime.set(Timer.getCurrentThreadCpuTime());
	}

	@Override
	protected void stopTimer(XQETrace traceObj)
	{
		if (!QueryEngineLoggingUtils.isProfilingEnabled(traceObj))
		{
			return;
		}
		// Elapsed time since startTimer on this thread, in nanoseconds from System.nanoTime; the
		// CPU delta is taken the same way from Timer.getCurrentThreadCpuTime.
		addElapsedTime(System.nanoTime() - mLocalElapsedTime.get());
		addCpuTime(Timer.getCurrentThreadCpuTime() - mLocalCpuTime.get());
	}

	protected XQETrace getTrace()
	{
		XDataContext dc = getDataContext();
		if (dc == null)
		{
			return null;
		}

		return dc.getTrace();
	}

	/**
	 * Pushes a new data context onto the execution environment when none is current, so even
	 * getTrace can add a context.
	 */
	protected XDataContext getDataContext()
	{
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
		XDataContext ctx = execEnv.getDataContext();
		if (ctx == null)
		{
			ctx = execEnv.pushDataContext();
		}
		return ctx;
	}

	public synchronized ProfileMode getMode()
	{
		ProfileMode mode = mMode.get();
		if (mode == null)
		{
			mode = ProfileMode.SERIAL;
		}
		return mode;
	}

	public synchronized void setMode(ProfileMode mode)
	{
		mMode.set(mode);
	}

	@Override
	public synchronized long getTotalElapsedTime()
	{
		long elapsedTime = super.getTotalElapsedTime();
		// A nonzero live total takes precedence; otherwise the sum of committed averages is
		// reported, so series entries 40 and 60 give 100.
		if (elapsedTime != 0)
		{
			return elapsedTime;
		}
		long grandTotal = 0;
		for (Long time : mElapsedTimeSeries)
		{
			grandTotal = grandTotal + time;
		}
		return grandTotal;
	}

	@Override
	public synchronized void setTotalElapsedTime(long time)
	{
		super.setTotalElapsedTime(time);
	}

	public synchronized void addElapsedTime(long delta)
	{
		super.addTotalElapsedTime(delta);
	}

	@Override
	public synchronized long getTotalCPUTime()
	{
		long cpuTime = super.getTotalCPUTime();
		if (cpuTime != 0)
		{
			return cpuTime;
		}
		long grandTotal = 0;
		for (Long time : mCpuTimeSeries)
		{
			grandTotal = grandTotal + time;
		}
		return grandTotal;
	}

	@Override
	public synchronized void setTotalCPUTime(long time)
	{
		super.setTotalCPUTime(time);
	}

	public synchronized void addCpuTime(long delta)
	{
		super.addTotalCPUTime(delta);
	}
	
	@Override
	public synchronized void setRowCount(long count)
	{		
		// Adds rather than replaces, so repeated calls accumulate rows across retrievals until
		// resetProfilingInfo zeroes them.
		super.addRowCount(count);
	}
	
	@Override
	public synchronized long getRowCount()
	{		
		return super.getRowCount();
	}

	@Override
	public synchronized void resetProfilingInfo(IRequestEnvironment reqEnv)
	{
		// When profiling is off, nothing is cleared, including the series.
		if (!QueryEngineLoggingUtils.isProfilingEnabled(reqEnv))
		{
			return;
		}
		super.setTotalElapsedTime(0);
		super.setTotalCPUTime(0);
		super.setRowCount(0);
		mElapsedTimeSeries.clear();
		mCpuTimeSeries.clear();
		super.resetProfilingInfo(reqEnv);
	}
	
	protected void commitToSeries()
	{
		// A total of 300 with three query strategies commits 100 to the series and zeroes the
		// total; with a count of zero or less nothing is committed and the totals are kept.
		int count = getQueryStrategy().getQueryStrategyCount();
		if (count > 0)
		{
			mElapsedTimeSeries.add(super.getTotalElapsedTime() / count);
			mCpuTimeSeries.add(super.getTotalCPUTime() / count);
			// Reset totals
			super.setTotalElapsedTime(0);
			super.setTotalCPUTime(0);
		}
	}

	protected abstract XQueryStrategy getQueryStrategy();
}
