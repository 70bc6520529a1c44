/*
 * Sorts query nodes by ascending solve order from SolveOrderUtil and returns 0 on equal orders;
 * each argument is cast to IXQEQueryNode.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;

import java.util.Comparator;

final class CMSolveOrderComparator implements Comparator<Object> {
	
	public int compare(Object obj1, Object obj2) {
		int	so1	= SolveOrderUtil.getSolveOrder((IXQEQueryNode) obj1);
		int so2	= SolveOrderUtil.getSolveOrder((IXQEQueryNode) obj2);
		
		if (so1 > so2) {
			return 1;
		} else if (so1 < so2) {
			return -1;
		} else {
			return 0;
		}
	}

}
