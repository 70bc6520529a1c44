package com.norbevia.xqe.metadata.wrapper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A measure built without a wrapped measure, as CubeWrapper builds its calculated measures. */
class MeasureWrapperTest {

	@Test
	void unwrappedMeasureHasNoChildren() {
		// Built without a wrapped measure, getChildren returns an empty list rather than throwing.
		assertTrue(new MeasureWrapper().getChildren().isEmpty());
	}
}
