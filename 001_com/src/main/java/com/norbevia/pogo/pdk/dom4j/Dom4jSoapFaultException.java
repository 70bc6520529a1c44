package com.norbevia.pogo.pdk.dom4j;

public class Dom4jSoapFaultException extends Exception {
}
