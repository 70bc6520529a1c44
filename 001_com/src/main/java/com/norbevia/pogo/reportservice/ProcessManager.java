package com.norbevia.pogo.reportservice;

public class ProcessManager {
}
