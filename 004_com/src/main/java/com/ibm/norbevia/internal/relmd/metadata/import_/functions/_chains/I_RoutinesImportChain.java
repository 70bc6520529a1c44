/*
 * Describes a chain for routine imports. The routines import is fetched directly, and the optional
 * routine arguments import is checked with its has-method.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains;

import com.ibm.norbevia.relmd.metadata.import_.functions.RoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutinesImport;

//-------------------------------------------------------------
public interface I_RoutinesImportChain {

	RoutinesImport getRoutinesImport();

	boolean hasRoutineArgumentsImport();
	RoutineArgumentsImport getRoutineArgumentsImport();

} //end- I_RoutinesImportChain
