/*
 * Two data-set kinds for Server's application calls; one wrapper there defaults to Contributor.
 */
package com.ibm.norbevia.tm1;

public enum UpdateDataSetType {
	Contributor,
	Reviewer
}
