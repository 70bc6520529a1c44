package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

public class CheckProxyHandler {
}
