package com.norbevia.xqemoser;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.Pair;

/**
 * An internal class used in the modules list (compile & reference). Represents a moduleUseId & moduleId pair. 
 * The moduleUseId is the id you refer to a module, it may be an alias you assign to a module (or the module id if no alias is used)
 * The moduleId is the actual package name in MDS (the id that will be used for the diagpath in the module tree).
 */
public class ModuleIdPair extends Pair implements Comparable<Object> {
	/** the null string when an object is null (used for log messages) */
	public static final String NULL_STR = "null";
	
	/** the module alias, can be null */
	private String modAlias = null;

	/** ModuleType */
	protected IMoserModule.ModuleType moduleType = null;

	/** constructor with moduleUseId, moduleId and alias values passed in */
	public ModuleIdPair(String moduleUseId, String moduleId, String moduleAlias) {
		// first holds the moduleUseId and second holds the moduleId; the getters cast back to
		// String.
		super();
		setFirst(moduleUseId);
		setSecond(moduleId);
		this.modAlias = moduleAlias;

		if (MoserModuleManager.loggingEnabled()) {
			String logMsg = "first(moduleUseId)=" + ((moduleUseId == null) ? NULL_STR : moduleUseId) + ";second(moduleId)="
					+ ((moduleId == null) ? NULL_STR : moduleId) + ";alias=" + ((moduleAlias == null) ? NULL_STR : moduleAlias);
			MoserModuleManager.log(LogLevel.TRACE, logMsg);
		}
	}

	/** get the moduleUseId */
	public String getModuleUseId() {
		return (String) getFirst();
	}

	/** get the moduleId */
	public String getModuleId() {
		return (String) getSecond();
	}

	/** get the alias (may be null) */
	public String getAlias() {
		return modAlias;
	}

	/** comparable interface, based on the moduleUseId, moduleId and moduleAlias */
	public int compareTo(Object obj) {
		if (obj == null || !(obj instanceof ModuleIdPair)) {
			// A non-ModuleIdPair argument always sorts as greater, so this ordering is not
			// symmetric for mixed types.
			return -1;
		}
		
		ModuleIdPair temp = (ModuleIdPair) obj;

		// compare moduleUseId
		int compare = getModuleUseId().compareTo(temp.getModuleUseId());
		if (compare != 0) {
			return compare;
		}
		
		// compare moduleId
		compare = getModuleId().compareTo(temp.getModuleId());
		if (compare != 0) {
			return compare;
		}

		// compare aliases
		if (modAlias != null && temp.modAlias == null) {
			return 1; // we are > (passed in is null)
		} else if (modAlias == null && temp.modAlias != null) {
			return -1; // passed in alias is null we are < it
		} else if (modAlias != null && temp.modAlias != null) {
			compare = modAlias.compareTo(temp.modAlias);
		}

		return compare; // aliases are the same
	}

	/** get the moduleType that the path is referring to. */
	public IMoserModule.ModuleType getModuleType() {
		return moduleType;
	}


	/** Override of hashCode method */
	public int hashCode() {
		// Adds the hashes of the three fields and skips any that are null, which matches equals on
		// the same fields.
		int hashCode = 0;
		if (getModuleUseId() != null) {
			hashCode = getModuleUseId().hashCode();
		}

		if (getModuleId() != null) {
			hashCode += getModuleId().hashCode();
		}

		if (modAlias != null) {
			hashCode += modAlias.hashCode();
		}
		return hashCode;
	}

	/** Override of equals method */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof ModuleIdPair)) {
			return false;
		}
		
		ModuleIdPair temp = (ModuleIdPair) obj;

		// compare moduleUseIds
		int compare = getModuleUseId().equals(temp.getModuleUseId()) ? 0 : 1;
		if (compare != 0) {
			return false;
		}
		
		// compare moduleIds
		compare = getModuleId().equals(temp.getModuleId()) ? 0 : 1;
		if (compare != 0) {
			return false;
		}

		// compare aliases
		if (modAlias != null && temp.modAlias == null) {
			return false;
		} else if (modAlias == null && temp.modAlias != null) {
			return false;
		} else if (modAlias != null && temp.modAlias != null) {
			compare = modAlias.equals(temp.modAlias) ? 0 : 1;
		}

		return (compare == 0); // aliases are the same
	}
}
