/*
 * Names the three axes that View's subset and suppression methods take.
 */
package com.ibm.norbevia.tm1;

public enum ViewAxis {
	Row,
	Column,
	Title;
}
