package com.norbevia.pogo.pdk.common;

/**
 * A message of the BI bus seen through its bus header.
 */
public interface Envelope {

    /** A typed view on the message's bus header. */
    BiBusHeader getBiBusHeader();
}
