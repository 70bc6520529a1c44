package com.ibm.cubeservices.repository.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.metadata.api.MetaMessageListener;

import java.io.File;
import java.util.Locale;

import javax.naming.Context;

/**
* JNDI provider for a repository stored in the file system.
*
* A simple instance of MessageListener is created only if no listener
* is passed to the constructor.
**/
public class FileServiceProvider extends JNDIProvider
{
	/**
	 * This may name a file or a directory. setupEnvironment creates it as a directory when it is
	 * not one.
	 */
	private File mRepository   		   = null;
	private MessageListener messageListener  = null;
	private MetaMessageListener clientListener = null;

	/**
	 * Constructor.
	 *
	 * @param location - File or directory containing repository files.
	 *
	 **/
	public FileServiceProvider(File location) {
		init(location, null);
	}

	/**
	 * Constructor.
	 *
	 * @param location - File or directory containing repository files.
	 * @param lstnr - A message listener.
	 *
	 **/
	public FileServiceProvider(File location, MetaMessageListener lstnr) {
		init(location, lstnr);
	}
	
	/**
	 * Constructor.
	 **/
	public FileServiceProvider()
	{
		String repositoryHome = ServerInfo.getRepositoryHome();
		init(new File(repositoryHome), null);
	}

	/**
	 * Constructor.
	 *
	 * @param lstnr - A message listener.
	 *
	 **/
	public FileServiceProvider(MetaMessageListener lstnr) {
		String repositoryHome = ServerInfo.getRepositoryHome();
		init(new File(repositoryHome), lstnr);
	}
	
	private void init(File location, MetaMessageListener lstnr) {
		mRepository = location;
		clientListener = lstnr;
		// This replaces whichever repository provider was registered before. A file-backed DWE
		// repository over the same location is registered alongside it.
		mDsManager.setCSLocalRepository(this);
		mDsManager.setDWECommonRepository(new com.ibm.datatools.dwe.jndiprovider
				.api.FileServiceProvider(location));		
	}
	
	/**
	 * Return the message listener.
	 * @return messageListener -- A message listener.
	 *
	 **/
	@Override
	public MessageListener getMessageListener(){
		return messageListener;
	}


	/**
	 * Return the server locale.
	 * @return Locale
	 */
	@Override
	public Locale getServerLocale() {
		MessageListener listener = (messageListener != null) ? messageListener : new MessageListener();
		return listener.getServerLocale();
	}

	/**
	 * Return the JNDI locale.
	 * @return Locale
	 */
	@Override
	public Locale getJNDILocale() {
		MessageListener listener = (messageListener != null) ? messageListener : new MessageListener();
		return listener.getJNDILocale();
	}

	/**
	 * Set up the JNDI environment for the file repository, creating the
	 * repository directory if needed. Exceptions are printed, not thrown.
	 **/
	@Override
	public void setupEnvironment()
	throws Exception {

		// Every failure, including directory creation or path resolution, is printed and
		// swallowed. The environment may then be left partly filled.
		try {
			if ( !mRepository.exists() || !mRepository.isDirectory() ) {
				// The mkdirs result is not checked. A failure surfaces later when the JNDI context
				// uses the path.
				mRepository.mkdirs();
			}
			if (clientListener == null) {
				messageListener = new MessageListener();
			}
			mEnvironment.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.ibm.jndisp.JNDIContextFactory");
			mEnvironment.put("encoding", "UTF-8");
			// This is passed to the JNDI provider as a string; its meaning is defined there.
			mEnvironment.put("win_max_len", "240");
			mEnvironment.put(Context.PROVIDER_URL, "alphabloxfile:" +
				mRepository.getCanonicalPath());
			if (messageListener != null) {
				mEnvironment.put("JNDIMessages", messageListener);
			} else {
				mEnvironment.put("JNDIMessages", clientListener);
			}
			mEnvironment.put("serviceprovider.debug", "off");
			mEnvironment.put("jndimapclass", PropertyMap.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This deletes the whole repository home, not only files this class created.
	 */
	public static void deleteRepository(){
		String repositoryHome = ServerInfo.getRepositoryHome();
		File repositoryPath = new File(repositoryHome);
		deleteDirectory(repositoryPath);
	}
	
	/**
	 * Recursively deletes a directory and everything in it.
	 * @param path
	 * @return true if the path itself was deleted
	 */
	public static boolean deleteDirectory(File path) {
        // Children are deleted before the parent, because File.delete fails on a non-empty
        // directory.
        if( path.exists() ) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
               deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        // The delete is attempted even when the path does not exist, in which case it returns
        // false.
        return( path.delete() );
      }
}
