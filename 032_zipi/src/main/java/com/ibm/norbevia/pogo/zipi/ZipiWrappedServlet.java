/*
 * Declares no members; all behavior comes from PerformanceIndicatorWrappedServlet, under this
 * package name.
 */
package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.pdk.performance.servlet.PerformanceIndicatorWrappedServlet;

public class ZipiWrappedServlet extends PerformanceIndicatorWrappedServlet {

	private static final long serialVersionUID = 1707219307929600162L;

}
