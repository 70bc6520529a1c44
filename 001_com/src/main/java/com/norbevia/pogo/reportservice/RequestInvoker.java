package com.norbevia.pogo.reportservice;

public interface RequestInvoker {
}
