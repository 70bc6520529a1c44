package com.norbevia.xqe.function.udf.util;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.function.FunctionManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SQLJInstallJar {

	/***
	 * Publicly visible method that will install a jar into the function
	 * manager
	 * 
	 * @param jar
	 *            the full path name of the jar to install
	 */

	public static void installJar(String jar) {
		FunctionManager fm = FunctionManager.getInstance();

		fm.processJarFile(jar);
		try {
			FileUtils.copyFileToDirectory(new File(jar), new File("../v5dataserver/lib/ext/"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	

	/***
	 * Method to install specified Jars into the function manager and the ../v5dataserver/lib/ext directory
	 * 
	 * @param jars
	 *            Full paths of jars to install
	 */

	public static void main(String[] jars) {

		if (jars.length == 0) {
			throw new IllegalArgumentException(
					"Please specify the name of one or more JAR files to install.");
		}
		// The service must be initialised before any jar is processed, and terminated after the
		// last one.
		XQEService.initialize();

		for (String jar : jars) {

			installJar(jar);

			// Printed even when the copy step inside installJar failed.
			System.out.println("JAR file " + jar + " successfully installed.");

		}
		XQEService.terminate();

		// Forces the JVM to exit even if background threads started during initialisation are
		// still running.
		System.exit(0);
	}

}
