/*
 * Contract for handing out a new collator, typed as Object; creating one may throw.
 */
package com.norbevia.xqe.data.collators;

abstract public interface ICustomCollatorFactory
{
	abstract public Object newCollator() throws Exception;
}
