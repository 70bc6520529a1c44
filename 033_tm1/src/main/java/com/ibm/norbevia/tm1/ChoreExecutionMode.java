/*
 * Execution modes read and set through Chore's getExecutionMode and setExecutionMode.
 */
package com.ibm.norbevia.tm1;

public enum ChoreExecutionMode
{
	SingleTransaction,
	MultipleTransactions
}
