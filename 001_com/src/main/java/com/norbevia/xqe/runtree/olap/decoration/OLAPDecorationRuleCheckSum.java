/*
 * Records how often each distinct checksummable item occurs under the name "rulesChecksum",
 * keeping a single counted element per equal item.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.checksum.AbstractCheckSum;
import com.norbevia.xqe.ast.checksum.ICheckSummable;

public class OLAPDecorationRuleCheckSum extends AbstractCheckSum {
	private static final String RULES_CHECK_SUM = "rulesChecksum";

	public OLAPDecorationRuleCheckSum() {
		checkSumName = RULES_CHECK_SUM;
	}
	
	 @Override
	public void compute(ICheckSummable checkSummable) {
			CheckSumElement checkSumNode = new CheckSumElement(checkSummable);
			// Matching uses CheckSumElement equality, so an equal item increments the existing
			// element instead of adding a second one.
			int index = checkSumElements.indexOf(checkSumNode);
			if (index != -1) {
				checkSumNode = checkSumElements.get(index);
			} else {
				checkSumElements.add(checkSumNode);
			}
			checkSumNode.incrementOccurs();
	}

}
