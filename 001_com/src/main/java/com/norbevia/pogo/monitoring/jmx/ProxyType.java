package com.norbevia.pogo.monitoring.jmx;

/**
 * How the monitoring proxy of a dispatcher works: it collects from the other dispatchers
 * (active) or only answers (passive).
 */
public enum ProxyType {
    ACTIVE, PASSIVE
}
