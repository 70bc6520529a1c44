/*
 * Combines the tabular, cube and IV5 result-set interfaces in one type and adds isTabular.
 */
package com.norbevia.xqe.resultset.interfaces;

public interface IHybridResultSet extends ITabularResultSet, ICubeResultSet, IV5ResultSet
{

	boolean isTabular();

}
