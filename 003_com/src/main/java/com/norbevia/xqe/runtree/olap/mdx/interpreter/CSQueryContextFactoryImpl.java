/*
 * Both factory hooks return CSInfoData.getInfoData(): the current thread's session context if one
 * exists, otherwise a fresh prototype clone.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.ibm.cubeservices.mdx.common.Common;

public class CSQueryContextFactoryImpl
		extends QueryContextFactory {

	protected QueryContext getThreadLocalQueryContextImpl() {
		return newInstanceImpl();
	}
	
	protected QueryContext newInstanceImpl() {
        Common.getInstance().getInfoDataPrototype();
        return CSInfoData.getInfoData();
	}

}
