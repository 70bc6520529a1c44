package com.norbevia.pogo.pdk.performance.servlet;

public class PerformanceIndicatorWrappedServlet {
}
