/*
 * Process-wide singleton that writes cube-context messages. createCubeContext and reuseCubeContext
 * put a fixed creating or reusing prefix in front of the given key and log the text through
 * getCubeContextLogger. The instance has no fields of its own, so release has nothing to free.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

public final class CubeReuseLogger {

    private static final String REUSING = "Reusing cubeContext: ";
    private static final String CREATING = "Creating CubeContext: ";

    private static SingletonHelper<CubeReuseLogger> singletonHelper =
            new SingletonHelper<CubeReuseLogger>() {
                @Override
                protected CubeReuseLogger newInstance() {
                    return new CubeReuseLogger();
                }

                @Override
                protected void initializeImpl(CubeReuseLogger theInstance) {
                    // Nothing to do
                }

                @Override
                protected void releaseImpl(CubeReuseLogger theInstance) {
                    theInstance.release();
                }
            };

    /**
     * Private, so instances come only from singletonHelper.
     */
    private CubeReuseLogger() {

    }

    protected void release() {
        // Nothing to do
    }

    public static CubeReuseLogger getLogger() {
        return singletonHelper.getInstance();
    }

    public static void releaseInstance() {
        singletonHelper.releaseInstance();
    }

    public void createCubeContext(String key) {

        getCubeContextLogger().log(CREATING + key);
    }

    public void reuseCubeContext(String key) {

        getCubeContextLogger().log(REUSING + key);
    }

    /**
     * Looks up the logger on every call: the XQE service, "CubeReuse" category, INFO level.
     * CubeManager.release logs close failures under the same category at WARN.
     */
    public XQELogger getCubeContextLogger() {

        return XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                "CubeReuse", LogLevel.INFO);
    }
}
