package com.norbevia.pogo.monitoring.jmx.report;

public class InteractiveReportExecutingRequests {
}
