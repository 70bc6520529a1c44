/*
 * Six tree relations passed to Server.getMembersRowset, either singly or together in an EnumSet.
 */
package com.ibm.norbevia.tm1;

public enum TreeOperator {
	Children,
	Siblings,
	Parent,
	Self,
	Descendants,
	Ancestors
}
