package com.norbevia.xqe.util.xml.serializer;

/**
 * Shared constants for the serializer package; the empty string doubles as the "not set" marker
 * for annotation attributes.
 */
class Constants
{
    final static String EMPTY_STRING = "";

    // default name of the method class to invoke in order to represent the object as a string
    final static String TO_STRING = "toString";
    final static String LOGGER_EVENT_GROUP = "XMLSerializer";
}
