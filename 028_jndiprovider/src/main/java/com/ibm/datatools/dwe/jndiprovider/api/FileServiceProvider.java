/*
 * Configures a JNDI provider backed by a directory on disk: setupEnvironment, called from
 * JNDIProvider.start, creates the directory when needed and builds the provider URL from its
 * canonical path. The static helpers remove a repository directory recursively, depth first.
 */
package com.ibm.datatools.dwe.jndiprovider.api;

import java.io.File;
import java.util.Locale;

import javax.naming.Context;

public class FileServiceProvider extends JNDIProvider {
	private File mRepository = null;
	
	public FileServiceProvider(File location) {
		mRepository = location;
	}
	
	@Override
	public void setupEnvironment() throws Exception {
		try {
			if ((mRepository.exists() == false) || (mRepository.isDirectory() == false)) {
				mRepository.mkdirs();
			} 
			
			//init msg listener
			MessageListener messageListener = new MessageListener(Locale.ENGLISH, 3);

			mEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.jndisp.JNDIContextFactory");
			mEnvironment.put("encoding", "UTF-8");
			mEnvironment.put("win_max_len", "240");
			mEnvironment.put(Context.PROVIDER_URL, "alphabloxfile:" + mRepository.getCanonicalPath());
			mEnvironment.put("JNDIMessages", messageListener);

			// debug output of the zalnenex JNDI provider on the backend
			mEnvironment.put("serviceprovider.debug", "off");
		} catch(Exception e) {
			e.printStackTrace();
			// Printing and rethrowing lets start() still see the failure and clear its enabled
			// flag.
			throw e;
		}
	}
	
	// delete repository location
	public static void deleteRepository(File location){
		File repositoryPath = location;
		deleteDirectory(repositoryPath);
	}  
	  
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			// listFiles returns null for plain files and on I/O errors
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				} 
			}
		}
		
		// Children are removed first because a directory is deleted only when empty; the result
		// reports only whether the top path itself went, so a missing path gives false.
		return(path.delete());
	}
}
