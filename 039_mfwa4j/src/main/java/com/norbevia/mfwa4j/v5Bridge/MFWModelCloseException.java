package com.norbevia.mfwa4j.v5Bridge;

/**
 * If we detect that the model terminated we need to reinitalize the bridge
 * 
 *
 */
public class MFWModelCloseException extends Exception {
}
