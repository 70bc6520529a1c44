package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.common.services.util.OSGiUtil;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This class encapsulates helper methods involved with handling Eclipse based artifacts.
 *
 */
public class EclipseUtil extends OSGiUtil {
	/*
	 * Returns the full paths of the accessible files directly inside a folder of a project
	 * @param projectDir name of the project
	 * @param subFolder name of the folder within the project
	 * @param matchExtn file extension to match, or null to pick all files
	 * @return List
	 */
	public static List getFilesFromProjectFolder(String projectDir, String subFolder, String matchExtn) {
		// Every failure path returns this empty list, so callers cannot tell a missing project or
		// folder from an empty one.
		List matchedFileNames = new Vector();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject eclipseProject = root.getProject(projectDir);//with project name
		if(eclipseProject == null || !eclipseProject.isAccessible()){
			return matchedFileNames;
		}
		
		IContainer dflowFolder = eclipseProject.getFolder(subFolder);//name of folder
		// getFolder only builds a handle; accessibility has to be checked because the folder may
		// not exist.
		if(!dflowFolder.isAccessible()){
			return matchedFileNames;
		}
		
		IResource[] members = null;
		try {
			members = dflowFolder.members();
		} catch (CoreException e1) {
			e1.printStackTrace();
			return matchedFileNames;
		}
		
		for (int memIdx = 0; memIdx < members.length; memIdx++) {
			IResource currRes = members[memIdx];
			// Only files directly in the folder are considered; subfolders are not descended.
			if (currRes.isAccessible() && !(currRes instanceof IContainer)) {
				//it is a file, check the extension
				//files with the same extension will be passed
				boolean okToPick = false;
				if (matchExtn == null){
					okToPick = true; //pick all
				} else {
					// The comparison is case-sensitive, and a file with no extension never matches
					// a non-null extension.
					if (matchExtn.equals(currRes.getFileExtension())){
						okToPick = true;
					}
				}

				if (okToPick){
					//only get the desired files.

					matchedFileNames.add(currRes.getFullPath().toString());	
				}
				
			}
		}		
		
		return matchedFileNames;	
	}

	/**
	 * Walks the whole tree below parentResource, including phantoms; a CoreException partway
	 * through returns the files collected so far.
	 */
	public static List<IResource> getFilesOfType(IResource parentResource, final List<String> fileExtensions) {
		
		final Vector list = new Vector();
		try {
			parentResource.accept(new IResourceVisitor() {

				public boolean visit(IResource resource) throws CoreException {
					// A null entry in fileExtensions matches resources that have no extension.
					if (resource.isAccessible() && fileExtensions.contains(resource.getFileExtension())) {
						list.add(resource);
					}
					// Always returning true keeps the visitor descending into every child
					// container.
					return true;
				}
			},IResource.DEPTH_INFINITE,IContainer.INCLUDE_PHANTOMS);

			
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		return list;
	}

	
	public static IResource getResource(String xmiFileName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	    String workingDir = root.getLocation().toString();

		// The name is resolved relative to the workspace root; null is returned when no such
		// resource exists.
		IResource res = root.findMember(xmiFileName);

	    return res;
	}

	/**
	 * This method is used to delete a folder with the given name from the workspace.
	 * @param folderName The name of the folder to be deleted.
	 */
	public static void deleteFolder(String folderName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Create a default full path, this is the same thing as an absolute path
		Path toLocationPath = new Path(folderName);
		IFolder folder = root.getFolder(toLocationPath);
		if (folder.exists()) {
			try {
				// FORCE also deletes when the file system is out of sync with the workspace.
				folder.delete(IResource.FORCE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("The folder to be deleted does not exist, " + folderName);
		}
	}
	
	/**
	 * Also returns true when the folder does not exist; false only when the delete throws.
	 */
	public static boolean deleteFolderResult(String folderName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Create a default full path, this is the same thing as an absolute path
		Path toLocationPath = new Path(folderName);
		IFolder folder = root.getFolder(toLocationPath);
		if (folder.exists()) {
			try {
				folder.delete(IResource.FORCE, null);
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			System.out.println("The folder to be deleted does not exist, " + folderName);
		}
		return true;
	}

	/**
	 * Returns the workspace folder with the given name, and creates it if it does not already exist.
	 * @param folderName The name of the folder to return or create.
	 * @param createIfNeeded A flag that specifies whether the folder should be created if it 
	 * does not already exist.
	 * @return The folder that is found (or created).
	 */
	public static IFolder getOrCreateFolder(String folderName, boolean createIfNeeded) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Create a default full path, this is the same thing as an absolute path
		Path toLocationPath = new Path(folderName);
		IFolder folder = root.getFolder(toLocationPath);
		if (!folder.exists() && createIfNeeded) {
			try {
				// A failed create is only printed, so the returned handle may still refer to a
				// folder that does not exist.
				folder.create(true, true, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return folder;
	}
	
	/**
	 * This method is used to copy files from a source folder to a target folder.
	 * @param fromFolder The source folder to copy from.
	 * @param toFolder The destination folder to copy to.
	 * @param mergeSubFolders A flag to specify whether a subfolder in the source should overwrite
	 * a subfolder in the destination, or merge the contents.
	 * @throws CoreException If a problem occurs during the copying process.
	 */
	public static void copyFiles(IFolder fromFolder, IFolder toFolder, boolean mergeSubFolders) throws CoreException {
		IResource[] resMembers = fromFolder.members();
		for (int resIdx = 0; resIdx < resMembers.length; resIdx++) {
			IResource currResMember = resMembers[resIdx];
			// The target path is built from the destination folder's full path plus the member's
			// name, so each file keeps its name.
			IPath toPathName = new Path(toFolder.getFullPath() + "/" + currResMember.getName());
			if (currResMember instanceof IFile) {
				IResource toRes = toFolder.getFile(currResMember.getName());
				// IResource.copy fails if the destination exists, so a previous copy is deleted
				// first.
				if (toRes.exists()) {
					// If a resource with the same calculated path already exists, then
					// go through the deletion process, otherwise use IResource.copy() method
					toRes.delete(true, null);
				}
				currResMember.copy(toPathName, true, null);
			} else if (currResMember instanceof IFolder) {
				IFolder toSubFolder = toFolder.getFolder(currResMember.getName());
				if (toSubFolder.exists()) {
					// Merging recurses so that existing files not in the source are kept, while
					// files of the same name are replaced.
					if (mergeSubFolders) {
						IFolder fromSubFolder = (IFolder) currResMember;
						copyFiles(fromSubFolder, toSubFolder, mergeSubFolders);
					} else {
						toSubFolder.delete(true, null);
						currResMember.copy(toPathName, true, null);
					}
				} else {
					currResMember.copy(toPathName, true, null);
				}
			}
		}
	}
	

	/**
	 * Returns null when the bundle cannot be found.
	 */
	public static ResourceBundle getResourceBundle(String bundleName) {
		ResourceBundle resBun = null;
		Bundle bundle = getBundle(bundleName);
		if (bundle != null) {
			resBun = Platform.getResourceBundle(bundle);
		}
		return resBun;
	}
	
	public static String getResourceString(String bundleName, String key) {
		
		String val = key;
		
		// A null key yields an empty string without any bundle lookup.
		if (val == null) return "";

		try {
			ResourceBundle resBun = getResourceBundle(bundleName);
			if (resBun != null) {
				// A missing key, or a missing bundle, leaves the key itself as the returned value.
				val = resBun.getString(key);
			}
		} catch (MissingResourceException e) {
			// fall back to the key itself
		}
		
		return val;
	}

}
