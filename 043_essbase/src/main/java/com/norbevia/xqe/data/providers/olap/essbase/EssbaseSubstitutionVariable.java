package com.norbevia.xqe.data.providers.olap.essbase;

import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;

/**
 * This class is an abstraction of an Essbase Substitution variable.
 * 
 * <p>
 * To allow the distinction between the source of the variables, the application
 * and database names are captured if they apply.
 * </p>
 * 
 */

public class EssbaseSubstitutionVariable {
	/**
	 * Indexes into the String[] that describes a variable. The array needs at least 4 entries, and
	 * a null application or database means the variable is not scoped to it.
	 */
	public static final int NAMEINDEX = 0;
	public static final int VALUEINDEX = 1;
	public static final int APPLICATIONINDEX = 2;
	public static final int DATABASEINDEX = 3;

	private String applicationName = null;
	private String databaseName = null;
	private final String svName;
	private String svValue = null;

	public EssbaseSubstitutionVariable(String[] substVariable) {
		applicationName = substVariable[APPLICATIONINDEX];
		databaseName = substVariable[DATABASEINDEX];
		svName = substVariable[NAMEINDEX];
		svValue = substVariable[VALUEINDEX];
	}

	/**
	 * The name is final and is never changed by an update.
	 */
	protected void updateSV(String[] substVariable) {
		applicationName = substVariable[APPLICATIONINDEX];
		databaseName = substVariable[DATABASEINDEX];
		svValue = substVariable[VALUEINDEX];
	}

	protected String getSvName() {
		return svName;
	}

	protected String getSvValue() {
		return svValue;
	}

	protected void setSvValue(String value) {
		svValue = value;
	}

	/**
	 * @param substVariable
	 * @return true if the cached variable has been updated
	 */
	public boolean updateIfRequired(String[] substVariable) {

		// Precedence rule: a cube variable always replaces the held value, an application variable
		// only replaces it when no application is held yet, and an unscoped variable never does.
		if (substVariable[APPLICATIONINDEX] == null) {
			// not mapped to an application - nothing to do
			return false;
		}
		if (substVariable[DATABASEINDEX] == null) {
			// Global variable defined for an application
			// If we have already captured a mapping to the application then
			// skip any other application variables
			if (applicationName == null) {
				// No previous application has been found
				updateSV(substVariable);
				return true;
			}
			return false;
		}
		updateSV(substVariable);
		return true; // Cube variable will always override the application
		// variable
	}

	public void refreshSVValue(EssbaseConnection connection) {
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		IEssCube essCube = metadataCache.getEssConnectionCube();
		// Re-reads at the same scope the variable was captured at: cube, then application,
		// otherwise global.
		if (databaseName != null) {
			svValue = essbaseAPI.getCubeSubstitutionVariableValue(
					essCube, svName);
		} else {
			if (applicationName == null) {
				String[][] svList = essbaseAPI.getSubstitutionVariables(essCube);
				for (int svNo = 0; svNo < svList.length; svNo++) {
					// Only entries with neither an application nor a database match. If none has
					// this name, the old value is kept.
					if (svList[svNo][APPLICATIONINDEX] == null && svList[svNo][DATABASEINDEX] == null) {
						if (svName.equals(svList[svNo][NAMEINDEX])) {
							svValue = svList[svNo][VALUEINDEX];
							break;
						}
					}
				}
			} else {
				IEssOlapApplication essCatalog = essbaseAPI.getApplication(essCube);
				svValue = essbaseAPI
						.getApplicationSubstitutionVariableValue(essCatalog,
							svName);
			}
		}
	}
}
