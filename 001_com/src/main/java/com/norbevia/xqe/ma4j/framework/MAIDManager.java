package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * This class defines helper methods for working with IDs like parsing IDs
 * and building different types of IDs.
 *
 */
public class MAIDManager extends MAObjectBrowser {
	
	/**
	 * Constructor
	 * @param pGW The MFWGateway object
	 * @param locales The MAWorkingLocales object
	 */
	public MAIDManager(MFWGateway pGW, MAWorkingLocales locales) {
		super(pGW, locales);			
		// The last-node cache starts empty; -1 matches no node type, so the shortcut-to-folder
		// restart in buildRefID is off until a node is added.
		mLastRefType = -1;
		mLastOrigRefType = -1;
		mLastHandle = null;
	}
	
	/**
	 * Determines if the ID has a valid format
	 * Valid ID is one that is not empty and starts with '[' and ends with ']' 
	 * 
	 * @param crnID The ID that needs to be validated
	 * @return true: The ID is valid; false: The ID is invalid
	 */	
	public boolean hasValidIDFormat(String crnID) {
		// Trimming first lets surrounding whitespace pass, e.g. " [a] " is valid; a null ID
		// throws.
		crnID = crnID.trim();
		
		// ID needs to longer than 2
		// Metadata item is contained in [...]
		return (crnID.length() > 2 && crnID.startsWith("[") && crnID.endsWith("]"));
	}
	
	/**
	 * Splits the ID string at each "]." and returns the list of tokens,
	 * each one still enclosed in '[' and ']'.
	 * 
	 * @param sID The ID to be split
	 * @return a list of the bracketed tokens
	 * 
	 */	
	public ArrayList<String> splitID(String sID) {
		// sID is formatted as [namespace_name] or [namespace_name].[folder_name]. [shortcut_name] ...
		
		ArrayList<String> ids = new ArrayList<String>();
		
		// the split removes the closing ']' of every token but the last; it is added back below
		String[] tokens = sID.split("\\]\\.");
		
		// Example: "[ns].[f].[x]" splits into "[ns", "[f", "[x]"; the ']' is appended to all but
		// the last, giving "[ns]", "[f]", "[x]".
		for (int k = 0; k < tokens.length; k++) {
			String separator = "";
			if (k < tokens.length - 1) {
				separator = "]";
			}
			
			String token = tokens[k] + separator;
			
			token = token.trim();
			
			ids.add(token);
		}
			
		return ids;
	}
	
	/**
	 * Returns the refID uniquely identifying a metadata item in a package
	 * @return The refID
	 */	
	public String getRefID() {
		return mRefID.toString();
	}
	
	/**
	 * Returns the pathID uniquely identifying a metadata item in a package
	 * @return The pathID
	 */
	public String getPathID() {
		return mPathID.toString();
	}
	
	/**
	 * Clears the refID buffer
	 */
	public void clearRefID() {
		int len = mRefID.length();
		if (len > 0) {
			// The buffer is emptied in place instead of replaced.
			mRefID.delete(0, len);
		}
		
		// also reset the cached information of the last node
		mLastRefType = -1;
		mLastOrigRefType = -1;
		mLastHandle = null;
	}
	
	/**
	 * Clears the pathID buffer
	 */
	public void clearPathID() {
		int len = mPathID.length();
		if (len > 0) {
			mPathID.delete(0, len);
		}
	}
	
	/**
	 * Initializes the refID with the specified refID buffer and cache information
	 * @param id The ID
	 * @param lastOrigRefType The type of the previous node
	 * @param lastRefType The type of the current node
	 * @param lastHandle The MFWNodeHandle object for the current node
	 */
	public void initializeRefID(String id, short lastOrigRefType, short lastRefType, MFWNodeHandle lastHandle) {
		clearRefID();
		// The caller supplies the type cache together with the text so later buildRefID calls
		// continue from the same state.
		mRefID.append(id);
		
		mLastRefType = lastRefType;
		mLastOrigRefType = lastOrigRefType;
		mLastHandle = lastHandle;
	}
	
	/**
	 * Initializes the pathID with the specified pathID buffer
	 * @param id The ID
	 */
	public void initializePathID(String id) {
		clearPathID();
		mPathID.append(id);
	}
	
	/**
	 * Builds the refID based on RefID buffer and cache information: last type and last type before 'dereference' 
	 * Note: any change to the method should be carefully verified as the method have big impact on other 
	 * parts of MA4J. 
	 * 
	 * @param name The name of the metadata item
	 * @param originalType The type of the metadata item before 'dereference'
	 * @param targetType The type of the metadata item
	 * @param handle the MFWNodeHandle object for the metadata item
	 */
	public void buildRefID(String name, short originalType, short targetType, MFWNodeHandle handle) {
		boolean skipFolder = false;
		
		// After a shortcut that resolved to a folder, the refID restarts at the namespace
		// enclosing the new node; with no namespace ancestor the buffer is kept.
		if (mLastOrigRefType == RID_SHORTCUT && mLastRefType == RID_FOLDER) { // restart the RefID at the enclosing namespace
			MFWNodeHandle h = handle;
			
			while (h != null) {
				if (h.getNameRID() == RID_NAMESPACE) {
					String namespace = buildRefPath(h);
					mRefID = new StringBuilder(namespace);
					break;
				}
				
				h = h.getParent();
			}
		}
		
		// Folders are normally left out of a refID; a folder under a query item folder or query
		// subject stays in when the parent has a data type, or when a query subject's child folder
		// has one.
		if (isFolderType(targetType)) {
			skipFolder = true;
			
			MFWNodeObject current = (MFWNodeObject) handle;
			// Assumes every folder has a parent; a null parent would throw here.
			MFWNodeObject parent = (MFWNodeObject) handle.getParent();
						
			if (parent.getNameRID() == RID_QUERYITEMFOLDER || parent.getNameRID() == RID_QUERYSUBJECT) {
				String currentDataType = current.getPropertyValue(MFWModelRes.getInstance().RID_datatype);
				String parentDataType = parent.getPropertyValue(MFWModelRes.getInstance().RID_datatype);
				
				if (parentDataType != null || (parent.getNameRID() == RID_QUERYSUBJECT && currentDataType != null)) 
					skipFolder = false;
			}
		}
		
		// A namespace always starts a fresh refID and clears the cache, so the namespace name
		// becomes the first token.
		if (targetType == RID_NAMESPACE) {
			int length = mRefID.length();
			mRefID.delete(0, length);

			mLastRefType = -1;
			mLastHandle = null;
		}
		
		if (name != null && !skipFolder) {
			if (mRefID.length() > 0) {
				mRefID.append(".");
			} 

			// Names go through createUniqueName before being appended, so the refID carries that
			// form and not the raw name.
			mRefID.append(UniqueNameGenerator.createUniqueName(name));
		}
		
		// A role rewrites the whole refID, so this must run after its name is appended.
		if (targetType == RID_ROLE) { 
            //Backreference to roles has to be calculated according to the relative path. 
			//(The starting namespace from the roles).
            restoreRoleRef(handle, name);
		}
		
		// The cache is updated last so the next call sees this node as the previous one.
		mLastRefType = targetType;
		mLastOrigRefType = originalType;
		mLastHandle = handle;
	}
	

	/** Rewrites the refID as a RoleValue call:
     * RoleValue('roleName'&lt;list separator&gt;reference)
     * where the reference is the refID without its last two tokens, or the
     * whole refID when the parent of the role is a hierarchy or a level.
     * 
	 * @param handle the MFWNodeHandle object for the role
	 * @param name The name of the role
	 */
	public void restoreRoleRef(MFWNodeHandle handle, String name) {
		
		// find the index of mRefID for next 2 
        // to the last occurrence "].[", starting  
        // the search at the next-to-last character.
        String twoBrackets = "].[";
        // Finds the second-to-last "].[" ; e.g. "[a].[b].[c]" gives the index of the first "].["
        // and the reference "[a]", dropping the last two tokens.
        int index = mRefID.lastIndexOf(twoBrackets, mRefID.lastIndexOf(twoBrackets) - 1);
        String substr = "";
		if (index!=-1) {
	         // Extract substring starting at 0
	         // up to AND INCLUDING index location below        
	         substr = mRefID.substring(0, index+1);
		} 
		
		// With fewer than two "].[" separators substr stays empty and the builder gets no text.
		StringBuilder workingRefID = new StringBuilder(substr);
		
		MFWNodeHandle parentHandle = handle.getParent();
		String handleType = null;
		if (parentHandle != null) {
			handleType = parentHandle.getName();
		}
		
		//if the role parent node belongs to the hierarchy(dimension) then, the workingRefId = mRefID
		if (handleType.equals("hierarchy") || handleType.equals("level")) {
			 workingRefID = new StringBuilder(mRefID);
		}
		
		// workingRefID is a separate builder here; clearing the buffer below leaves its
		// contents intact.
		clearRefID();
		mRefID = new StringBuilder("RoleValue('");
		mRefID.append(name);
		mRefID.append("'");
		
		//set the out refId as follows:	RoleValue('[banking.theRole]',[rsales].[shcut_banking_services].[Product_fk])
		//or according to the list separator, as follows: RoleValue('[banking.theRole]'.[rsales].[shcut_banking_services].[Product_fk])
		MAWorkingLocales workingLocales = getWorkingLocales();
		MAGlobalsProcessor globProc = new MAGlobalsProcessor(getMFWGateway(), workingLocales);
		Locale authLocale = LocaleConverter.strToLocale(workingLocales.getAuthoringLocale());
		// The list separator of the authoring locale separates the role name from the reference.
		String decSeparator = globProc.getListSeparator(authLocale);
		mRefID.append(decSeparator);
		mRefID.append(workingRefID);
		mRefID.append(")");
	}
		
	/**
	 * Builds the refID based on RefID buffer and cache information: last type and last type before 'dereference'
	 * @param name
	 * @param originalType
	 * @param targetType
	 * @param handle
	 * @param last The last flag used by the caller
	 */
	public void buildRefIDFull(String name, short originalType, short targetType, MFWNodeHandle handle, boolean last) {
		// Only shortcuts take this path; every other type is handled by buildRefID.
		if (originalType == MFWModelRes.getInstance().RID_shortcut) {
			// Coming from a folder, the trailing ".[folder]" token is removed before the shortcut
			// target is added.
			if (isFolderType(mLastRefType)) { 
				// need to get rid of last folder
				int index = mRefID.lastIndexOf(".[");
				
				if (index != -1) {
					// Extract and return substring starting at 0 
					// up to, but not including, location below
					String substr = mRefID.substring(0, index);
					
					mRefID = new StringBuilder(substr);
				}
			}
						
			if (targetType == MFWModelRes.getInstance().RID_namespace) {
				mRefID = new StringBuilder();
			} else if (!last && isFolderType(targetType)) { // last name of the tokens
				mRefID = new StringBuilder();

				// get the path of the parent to the last folder (in case of nested folders under namespace)
				MFWNodeHandle parent = handle.getParent();
				short type = parent.getInfo().getRID();
				// Walks past nested folders; assumes a non-folder ancestor exists, otherwise
				// getParent yields null and this throws.
				while (isFolderType(type)) {
					parent = parent.getParent();
					type = parent.getInfo().getRID();
				}
				mRefID.append(buildRefPath(parent));
			}
			
			if (mRefID.length() > 0) {
				mRefID.append(".");
			} 

			mRefID.append(UniqueNameGenerator.createUniqueName(name));
			
			mLastRefType = targetType;
			mLastOrigRefType = originalType;
			mLastHandle = handle;
		} else {
			buildRefID(name, originalType, targetType, handle);
		}
	}
	
	/**
	 * To determine if it is a folder type
	 */
	public boolean isFolderType(short type) {
		if (type == RID_FOLDER 
			|| type == RID_QUERYITEMFOLDER
			|| type == RID_HIERARCHYFOLDER
			|| type == RID_MEASUREFOLDER) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the pathID based on PathID buffer and ID from caller
	 * @param name The name of the metadata item
	 */
	public void buildPathID(String name) {
		if (mPathID.length() > 0) {
			mPathID.append(".");
		}
		mPathID.append("[");
		// A null name still produces an empty "[]" token so token counts stay aligned.
		if (name == null) {
			mPathID.append("");
		} else {
			mPathID.append(name);
		}
		mPathID.append("]");
	}
	
	/**
	 * Gets a path with localized names from the node up to the project,
	 * stopping at the first ancestor without a name
	 * @param handle The MFWNodeHandle object
	 * @return The localized path of the node
	 */
	public String buildFullPath(MFWNodeHandle handle) {
		if (handle == null) { return null; }
		
		StringBuilder path = new StringBuilder();
		
		// The project node itself yields an empty path.
		if (handle.getInfo().getRID() != RID_PROJECT) {
			
			String name = getName(handle, MAWorkingLocales.getRunLocale());

			String app = ".";
			// Always true here since path was just created, so the first token has no leading dot.
			if (path.length() == 0) { 
				app = ""; 
			}
			
			path.append(app);
			path.append("[");
			if (name == null) {
				path.append("");
			} else {
				path.append(name);
			}
			path.append("]");
			
			MFWNodeHandle parentHandle = handle.getParent();
			
			while (parentHandle != null && parentHandle.getInfo().getRID() != RID_PROJECT) {
				
				name = getName(parentHandle, MAWorkingLocales.getRunLocale());
				
				if (name == null) {
					// An unnamed ancestor ends the path, leaving only the names below it.
					break;
				}

				path.insert(0, ".");
				path.insert(0, "]");
				path.insert(0, name);
				path.insert(0, "[");

				parentHandle = parentHandle.getParent();
			}
		}
		
		return path.toString();
	}

	/**
	 * Builds a path with localized names from the given handles, leaving out
	 * each handle whose preceding handle is a shortcut
	 * @param handles The MFWNodeHandle objects
	 * @return The localized path
	 */
	public String buildFullPath(MFWNodeHandle[] handles) {
		if (handles == null || handles.length == 0) { return ""; }
		
		StringBuilder path = new StringBuilder();
		
		// Handles run root-first; walking backwards and inserting at the front rebuilds them in
		// order.
		for (int i = handles.length - 1; i >= 0; i--) {
			MFWNodeHandle parentHandle = null;
			
			if (i - 1 >= 0) {
				parentHandle = handles[i - 1];
				
				// skip the handle when the preceding one is a shortcut
				if (parentHandle.getNameRID() == MFWModelRes.getInstance().RID_shortcut) { continue; }
			}
			
			String name = getName(handles[i], MAWorkingLocales.getRunLocale());

			// When the last handle is skipped, no handle equals length-1, so a trailing dot is
			// left at the end.
			if (i != handles.length - 1) {
				path.insert(0, ".");
			}
			
			path.insert(0, "]");
			path.insert(0, name);
			path.insert(0, "[");
		}
		
		return path.toString();
		
	}
	
	/**
	 * Builds a reference path with localized names from the node to the namespace to which the node belongs
	 * @param handle The MFWNodeHandle object
	 * @return The reference path from the node to the namespace
	 */
	public String buildRefPath(MFWNodeHandle handle) {
		if (handle == null) { return null; }
		
		StringBuilder path = new StringBuilder();
		
		if (handle.getInfo().getRID() != RID_PROJECT) {
			
			// Names come from the reference locale rather than the run locale used by
			// buildFullPath.
			String name = getName(handle, MAWorkingLocales.getRefLocale(getUseDesignLocaleForReferenceID()));
			
			// the name may be null; the node itself is then left out of the path
			if (name != null) {
				String app = ".";
				if (path.length() == 0) { 
					app = ""; 
				}
				path.append(app);
				path.append("[");
				path.append(name);
				path.append("]");
			}
			
			// A namespace is its own root; otherwise ancestors are added up to and including the
			// nearest namespace.
			if (handle.getInfo().getRID() != RID_NAMESPACE) {

				MFWNodeHandle parentHandle = handle.getParent();
				
				while (parentHandle != null) {
					// skip folder
					short rid = parentHandle.getInfo().getRID();
					// Folders are skipped so a refPath holds only namespaces and non-folder items.
					if (isFolderType(rid)) {
						parentHandle = parentHandle.getParent();
						continue;
					}
					
					if (rid == RID_PROJECT) { break; }
					
					name = getName(parentHandle, MAWorkingLocales.getRefLocale(getUseDesignLocaleForReferenceID()));
					
					if (name == null) {
						break;
					}

					path.insert(0, ".");
					path.insert(0, "]");
					path.insert(0, name);
					path.insert(0, "[");

					if (rid == RID_NAMESPACE) {
						break;
					}
					
					parentHandle = parentHandle.getParent();
				}
			}
		}
		
		return path.toString();
	}

	/**
	 * Builds an xpath with metadata item names using the folder
	 * name for namespaces as used by QuerySubject dialog tree editor 
	 * and MA4J: use 'folder'.
	 * 
	 * @param handle
	 * @return the xpath
	 */
	public ArrayList<String> buildSchemaXPathToRoot(MFWNodeHandle handle) {
		
		String folder = "folder";
		
		ArrayList<String> xpath = new ArrayList<String>();
		
		if (handle != null) {
			// Uses the node's type name, not its localized name; namespaces are written as
			// "folder".
			String name = handle.getInfo().getName();
			
			if (handle.getInfo().getRID() == MFWModelRes.getInstance().RID_namespace) {
				xpath.add(folder);
			} else {
				xpath.add(name);
			}
								
			MFWNodeHandle parent = handle.getParent(); 
			
			while(parent != null) {
				name = parent.getInfo().getName();
				
				if (parent.getInfo().getRID() == MFWModelRes.getInstance().RID_project) {
					// The project ends the path without being added; entries run from the node up
					// towards the root.
					return xpath;
				} else if (parent.getInfo().getRID() == MFWModelRes.getInstance().RID_namespace) {
					xpath.add(folder);
				} else {
					xpath.add(name);
				}
				
				parent = parent.getParent();
			}
		}
		
		return xpath;

	}
	
	/**
	 * Removes the last token in a given refID.
	 * @param refID
	 * @return refID with last token removed
	 */
	public String removeLastToken(String refID){
		if (refID == null)
			return null;
		String workedRefID = refID;
		// Cuts at the last "].[" separator, so a dot inside a bracketed name is kept.
		int index = refID.lastIndexOf("].[");
		if (index != -1) {
			 workedRefID = refID.substring(0, index + 1);
		} 
		return workedRefID;
	}
	
	/**
	 * Gets the type of the last node
	 * @return The type of the last node
	 */
	public short getLastRefType() {
		return mLastRefType;
	}
	
	/**
	 * Gets the original type (before 'dereference') of the last node
	 * @return target type
	 */
	public short getLastOrigRefType() {
		return mLastOrigRefType;
	}
	
	/**
	 * Gets the handle of the last node
	 * @return MFWNodeHandle
	 */
	public MFWNodeHandle getLastHandle() {
		return mLastHandle;
	}
		
	private StringBuilder mRefID = new StringBuilder();
	private StringBuilder mPathID = new StringBuilder(); 
	
	// local cache
	private short mLastRefType = -1;
	private short mLastOrigRefType = -1;
	private MFWNodeHandle mLastHandle = null;
	
	private static final short RID_QUERYSUBJECT = MFWModelRes.getInstance().RID_querySubject;
	private static final short RID_FOLDER = MFWModelRes.getInstance().RID_folder;
	private static final short RID_QUERYITEMFOLDER = MFWModelRes.getInstance().RID_queryItemFolder;
	private static final short RID_HIERARCHYFOLDER = MFWModelRes.getInstance().RID_hierarchyFolder;
	private static final short RID_MEASUREFOLDER = MFWModelRes.getInstance().RID_measureFolder;
	private static final short RID_NAMESPACE = MFWModelRes.getInstance().RID_namespace;
	private static final short RID_PROJECT = MFWModelRes.getInstance().RID_project;
	private static final short RID_ROLE = MFWModelRes.getInstance().RID_role;
	private static final short RID_SHORTCUT = MFWModelRes.getInstance().RID_shortcut;
}
