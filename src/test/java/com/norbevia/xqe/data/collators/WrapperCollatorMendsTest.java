/*
 * Borrows the English collator from the pool and freezes it. It then checks that the frozen
 * collator still orders strings and reports itself as frozen.
 */
package com.norbevia.xqe.data.collators;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.icu.text.Collator;

import org.junit.jupiter.api.Test;

/** A pooled collator frozen before its first comparison. */
class WrapperCollatorMendsTest {

	@Test
	void frozenWrapperComparesWithTheCollatorOfItsKey() throws Exception {
		Collator collator = CollatorPool.borrowCollator("en");

		// ICU's freeze makes the collator immutable, and its setters then throw
		// UnsupportedOperationException.
		Collator frozen = collator.freeze();

		assertTrue(frozen.compare("apple", "banana") < 0);
		assertTrue(frozen.isFrozen());
	}
}
