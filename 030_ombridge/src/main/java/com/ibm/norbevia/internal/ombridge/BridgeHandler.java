package com.ibm.norbevia.internal.ombridge;

/**
 * Anchor of the object-model bridge: its class loader is the one that holds ombridge.properties
 * and the type library files (ombridge_types_VERSION.xml) the locators list.
 */
public class BridgeHandler {
}
