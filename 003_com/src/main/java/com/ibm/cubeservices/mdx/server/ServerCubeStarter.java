/*
 * Runnable that, on its own thread, sets the thread priority and asks the loader to start enabled
 * cubes within the configured wait time, then logs the outcome. A negative start count logs
 * message 90052 and ends the run. Otherwise the cube states are tallied, and message 81000 is
 * logged with the server name, the counts and elapsed-time values, between two memory-usage
 * prints.
 */
package com.ibm.cubeservices.mdx.server;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.ICSCube;

/**
* This class is run as a separate thread to load cubes associated with the 
* current server instance.
*/
public class ServerCubeStarter implements Runnable
{

    private int priority;
   
	@SuppressWarnings("unused")
	private ServerCubeStarter(){ };
	
	private static Common common;

	public ServerCubeStarter(Common p_common, int p_priority)
	{
		// The shared static is filled only while it is still null, so later instances keep the
		// first non-null Common.
		if (common == null) {
			common = p_common;
		}
		priority = p_priority;
	}


	public void run() {
		Thread t = Thread.currentThread();
		t.setPriority(priority);
       
  		
  		Common.getLog();
  		LoaderCommon ldr = Common.getLoader();
  		
  		long timeOut = LoaderCommon.getLoadWaitTime();	
  		int cubesStarted =  ldr.startEnabledCubes(timeOut);
  		if (cubesStarted < 0)
  		{
  			LogCommon.print(90052);
	  		return;
  		}
  		CommonFunctions.printMemoryUsage("enter_load");
  		// The wait time is scaled by 1000 before conversion, and the four values in wt fill slots
  		// 2 to 5 of the log arguments.
  		int[] wt = CommonFunctions.getElapsedTimeArgs(timeOut * 1000);

  		String[] cubeNames = Common.getCubics().getCubeNames("Cubing Services");
  		int stopped =0, stopping=0, starting=0, disabled=0, running = 0;
  		int total = cubeNames.length;
  		// tally the cubes by their current state
  		for (String name : cubeNames)
		{
  			ICSCube cube = Common.getCubics().getCSCube(name);
  			// States that match no case are left uncounted: with five cubes, three running, one
  			// disabled and one in another state, total is 5 but the counts sum to 4.
  			switch ( cube.getState()) {
	  			case CubeServerConstants.CUBE_STATE_STARTING:
	  				starting++;
	  				break;
	  			case CubeServerConstants.CUBE_STATE_DISABLED:
	  				disabled++;
	  				break;
	  			case CubeServerConstants.CUBE_STATE_RUNNING:
	  				running++;
	  				break;
	  			case CubeServerConstants.CUBE_STATE_STOPPED:
	  				stopped++;
	  				break;
	  			case CubeServerConstants.CUBE_STATE_STOPPING:
	  				stopping++;
	  				break;
  			}
  		}
  		Object[] os = new Object[11];
  		os[0] = Common.getServerName();
  		// The running count fills both slot 1 and slot 7.
  		os[1] = running;
  		os[2] = wt[0]; os[3] = wt[1];
  		os[4] = wt[2]; os[5] = wt[3];
  		os[6] = total; os[7] = running;
  		os[8] = starting; os[9] = stopping;
  		os[10] = disabled;
  		LogCommon.print(81000, os);
  		CommonFunctions.printMemoryUsage("exit_load");
  		return;
	}
}
