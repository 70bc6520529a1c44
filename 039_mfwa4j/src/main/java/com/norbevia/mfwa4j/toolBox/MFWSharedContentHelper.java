package com.norbevia.mfwa4j.toolBox;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * This is helper class to share code that is specific to dealing with XQE shared resouces between imposter and
 * XQE runtimes
 * 
 * 
 */
public final class MFWSharedContentHelper {

	/**
	 * private constructor, helper does not have state
	 */
	private MFWSharedContentHelper() {};
	
	/**
	 * returns the user identity for a particular request context
	 * @param aContext  request context
	 * @return List<String> of identities
	 */
	public static List<String> getUserIdentity(
		MFWRequestContext aContext) {
		
		// With no XQE execution environment the user pool answers, otherwise the identities come
		// from the content manager session of the XQE request.
		List<String> outResult = null;
		if (aContext.getXQEExecutionEnvironment() == null) {
			outResult = MFWUserPool.getInstance().getUserIdentity(aContext);
		} else {
			IRequestEnvironment rEnv = ((ExecutionEnvironment)aContext.getXQEExecutionEnvironment()).getRequestEnvironment();
			List<ICMSessionIdentity> usrIdentities = ContentManager.getIdentitiesList(rEnv);
			// Sized to the identity list so the copy keeps the same order and count; an empty list
			// gives an empty result, not null.
			outResult = new ArrayList<String>(usrIdentities.size());
			for (ICMSessionIdentity usrIdentity:usrIdentities) {
				outResult.add(usrIdentity.getIdentity());
			}			
		}
		
		return outResult;
	}

	/**
	 * returns the digested user identity
	 * @param aContext the request context
	 * @return array of bytes
	 */
	public static byte[] getDigestedUserIdentity(
		MFWRequestContext aContext) {
		// Both branches must yield the same byte form so callers can compare digests regardless of
		// which runtime served the request.
		byte [] outResult = null;
		if (aContext.getXQEExecutionEnvironment() == null) {
			outResult = MFWUserPool.getInstance().getDigestedUserIdentity(aContext);
		} else {
			IRequestEnvironment rEnv = ((ExecutionEnvironment)aContext.getXQEExecutionEnvironment()).getRequestEnvironment();
			// The identities of the user's content manager session, as getUserIdentity reads them
			// (none when no content manager is installed).
			List<ICMSessionIdentity> usrIdentities = ContentManager.getIdentitiesList(rEnv);

			try {
				// mix the user session identities together
				StringBuilder myDigest = new StringBuilder();				
				for (ICMSessionIdentity usrIdentity:usrIdentities) {
					myDigest.append(usrIdentity.getIdentity());
				}
				// Identities are concatenated with no separator in list order, then encoded with
				// the platform default charset; for example "ab" and "c" give the same bytes as
				// "a" and "bc".
				outResult = myDigest.toString().getBytes();
			} catch (Exception e) {
				// Runtime exceptions pass through unchanged; any checked exception is wrapped so
				// the method signature stays unchecked.
				if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				} else {
					throw new RuntimeException(e.getMessage(), e);
				}				
			}
		}
		
		return outResult;
	}
	
	
	/**
	 * Returns the list of available ModelViews. 
	 * 
	 * @param aContext The request context instance
	 * @param packagePath The path of the MDL package to get views from 
	 * @return list of views defined by the model
	 */
	public static List<String> getViews(
		MFWRequestContext aContext, 
		String packagePath) {
		
		List<String> userViews = null;
		if (aContext.getXQEExecutionEnvironment() == null) {
			userViews = MFWUserPool.getInstance().getPackageViews(aContext, packagePath);
		} else {
			IRequestEnvironment rEnv = ((ExecutionEnvironment)aContext.getXQEExecutionEnvironment()).getRequestEnvironment();
			// A fresh list is filled so the caller can modify the result without touching the
			// content manager's collection.
			userViews = new ArrayList<String>();
			userViews.addAll(ContentManager.getModelViews(rEnv,packagePath));			
		}
		
		return userViews;	
	}	

	/**
	 * returns the package search paths associated to a view list
	 * @param aContext the request context
	 * @param viewName the name of the view
	 * @return list of search paths
	 */
	public static List<String> getModelViewSearchPaths(
		MFWRequestContext aContext, 
		String viewName) {
		
		List<String> rolesFromView = null;
		// Outside XQE there is no source for view search paths, so an empty list is returned
		// rather than null.
		if (aContext.getXQEExecutionEnvironment() == null) {
			rolesFromView = new ArrayList<String>();
		} else {
			IRequestEnvironment rEnv = ((ExecutionEnvironment)aContext.getXQEExecutionEnvironment()).getRequestEnvironment();
			rolesFromView = ContentManager.getModelViewSearchPaths(rEnv, viewName);
		}		
		return rolesFromView;
	}		
}
