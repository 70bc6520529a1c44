package com.norbevia.pogo.monitoring.jmx.utils;

public class MBeanUtils {
}
