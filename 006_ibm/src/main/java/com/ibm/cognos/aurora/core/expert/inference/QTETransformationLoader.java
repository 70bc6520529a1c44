/*
 * Non-instantiable holder whose only member is its private constructor.
 */
package com.ibm.cognos.aurora.core.expert.inference;

public final class QTETransformationLoader {

    private QTETransformationLoader() {
        // can't instantiate
    }

}
