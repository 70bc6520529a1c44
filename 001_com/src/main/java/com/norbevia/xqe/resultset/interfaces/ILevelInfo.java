/*
 * Exposes a level number and a label through two getters.
 */
package com.norbevia.xqe.resultset.interfaces;

public interface ILevelInfo
{
	int getLevelNumber();
	
	String getLabel();

}
