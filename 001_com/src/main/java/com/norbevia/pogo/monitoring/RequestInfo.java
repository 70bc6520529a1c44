package com.norbevia.pogo.monitoring;

public class RequestInfo {
}
