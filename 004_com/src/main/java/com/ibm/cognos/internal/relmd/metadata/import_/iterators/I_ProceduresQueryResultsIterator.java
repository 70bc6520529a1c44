/*
 * Declares a cursor that yields each procedure together with its result set.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.iterators;

import com.ibm.cognos.internal.relmd.metadata._schema.RoutineElem;

import java.sql.ResultSet;

public interface I_ProceduresQueryResultsIterator 
{
	public boolean next();
	public RoutineElem getCurrentProcedure();
	public ResultSet getCurrentResultSet();
}
