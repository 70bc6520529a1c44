package com.norbevia.xqe.ast.macro;

/**
 * This class left strips blanks out of a string
 */
public class MFLStrip extends MFStrip {
	/**
	 * Override getFunctionName, as it's the only thing that changes
	 * @return "lstrip"
	 */
	@Override
	public String getFunctionName() {
		// This is the only change from MFStrip; the strip itself is left to the parent.
		return "lstrip";
	}
}
