/*
 * Runs one child suite on its own thread into the shared TestResult. It then lowers the owning
 * suite's running count before calling notifyAll on the suite, so a waiting runner sees the freed
 * slot.
 */
package com.norbevia.xqe.reduck;

import junit.framework.Test;
import junit.framework.TestResult;

public class ReduckTestThread extends Thread 
{
	private ReduckTestSuite suite;
	private Test test;
	private TestResult result;
	
	public ReduckTestThread(ReduckTestSuite theSuite,Test runThis,TestResult theResult)
	{
		super( "ReduckJUnitThread " + runThis.toString() );   //$NON-NLS-1$
		suite = theSuite;
		test = runThis;
		result = theResult;
	}
	public void run()
	{
		test.run( result );
		suite.decrementRunningThreadCount();
		synchronized ( suite )
		{
			suite.notifyAll();
		}
	}

}
