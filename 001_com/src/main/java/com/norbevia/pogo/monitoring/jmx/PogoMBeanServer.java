package com.norbevia.pogo.monitoring.jmx;

public class PogoMBeanServer {
}
