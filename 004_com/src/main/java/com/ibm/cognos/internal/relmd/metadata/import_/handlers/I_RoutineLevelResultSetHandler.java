package com.ibm.cognos.internal.relmd.metadata.import_.handlers;

import com.ibm.norbevia.relmd.metadata._schema.properties.Routine;

import java.sql.ResultSet;

/**
 * Receives one routine at a time along with the result set holding its rows.
 */
public interface I_RoutineLevelResultSetHandler 
{
	/**
	 * Hands over a routine together with the result set 
	 * to be processed for it.
	 */
	public void handleRoutine(Routine routine, ResultSet resultSet) throws Exception;
}
