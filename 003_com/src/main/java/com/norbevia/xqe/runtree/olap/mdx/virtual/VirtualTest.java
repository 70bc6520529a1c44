package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.Debug;

/**
 * Test entry point that logs the start and finish of the application.
 */
public class VirtualTest {

    /**
     * Only logs the two marker lines and does nothing else.
     */
    public static void main(String[] args) {
        Debug.println("CombiTest Application start.");
        Debug.println("CombiTest Application finish.");
    }
}
