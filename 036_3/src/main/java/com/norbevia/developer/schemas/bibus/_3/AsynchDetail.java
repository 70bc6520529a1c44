package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetail implements java.io.Serializable {
}
