package com.ibm.bi.qs.rest.service;

import com.norbevia.xqe.util.system.PingCommand;

import java.io.File;

public class MonitoringThread extends Thread {
	
	public MonitoringThread() {
		
	}

	@Override
	public void run() {
		
		long parentProcessID = ServiceState.getInstance().getParentPid();

		// how long this thread sleeps between iterations
		int sleepDelay = 15 * 1000;
		// how often this thread will check the XQE stamp files
		int stampfileCheckPeriod = 15 * 1000;
		// how often the parent process will be asked about the heartbeat
		int parentPingPeriod = 90 * 1000;
		// the period that the service was run without parent health check.
		int parentPing = 0;
		
		// The loop runs until the stamp file reported by ServiceState becomes null.
		for (File xqeStampFile = ServiceState.getInstance().getXqeStampFile(); xqeStampFile != null; 
				xqeStampFile = ServiceState.getInstance().getXqeStampFile()) {
			if (!xqeStampFile.exists()) {
				try {
					sleep(stampfileCheckPeriod);
				} catch (InterruptedException e) {

				} catch (Throwable e) {

				}
				// a missing stamp file is treated as the application running out of memory
				ServiceState.getInstance().goToShutdownState(ExitCode.OUT_OF_MEMORY);
			}
			if (parentPing >= parentPingPeriod) {
				parentPing = 0;
				// A negative parent pid turns off the parent health check.
				if (parentProcessID >= 0) {

					boolean alive = false;
					// number of attempt to ping the parent 
					int maxAttempts = 5;
					int sleepAttempts = 3000;

					// Up to 5 attempts 3 seconds apart, so about 15 seconds can pass before the
					// process is declared an orphan.
					for (int attempt = 0; !alive && attempt < maxAttempts; attempt++) {
						try {
							alive = PingCommand.ping((int)parentProcessID);
						} catch (OutOfMemoryError e) {
							// the application is running out of the memory
							ServiceState.getInstance().goToShutdownState(ExitCode.OUT_OF_MEMORY);
						} catch (Throwable e) {
							// the Web service should continue to run even if the ping failed
							alive = true;
							if (!ServiceState.getInstance().isPingErrorLogged()) {
								ServiceState.logException(e);
								ServiceState.getInstance().setPingErrorLogged(true);
							}
						}
						// wait before the next attempt
						if (!alive) {
							try {
								sleep(sleepAttempts);
							} catch (InterruptedException e) {

							} catch (Throwable e) {

							}
						}
					}

					// the parent process could not be reached, so this service is an orphan
					if (!alive) {
						ExitCode.ORPHAN.setDetail(". Parent pid is " + ServiceState.getInstance().getParentPid());
						ServiceState.getInstance().goToShutdownState(ExitCode.ORPHAN);
					}
				}
			}
			// The counter advances by the check period, not by the sleep delay; with both at 15
			// seconds the parent is pinged every sixth pass, about 90 seconds.
			parentPing += stampfileCheckPeriod;
			try {
				sleep(sleepDelay);
			} catch (InterruptedException e) {

			} catch (Throwable e) {
				// this thread is a critical part of the service
				// and if it's down we need to terminate
				ServiceState.logException(e);
				ServiceState.getInstance().goToShutdownState(ExitCode.CRITICAL);
			}
		}
    }
}
