package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionEnum implements java.io.Serializable {
}
