package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMeasure;

/**
 * A measure wrapper that can tell whether another measure comes from the same model dimension.
 */
public interface IMeasureWrapper extends IMeasure {
	  /**
	   * This tells me if another measure's modelDimension is the same
	   * as my modelDimension.
	   * @param aMeasure
	   * @return true if aMeasure has the same modelDimension.
	   */
	  boolean isFromSameDimension(IMeasure aMeasure);

	  /**
	   * @return This returns my modelDimension.
	   */
	  IDimension getModelDimension();
}
