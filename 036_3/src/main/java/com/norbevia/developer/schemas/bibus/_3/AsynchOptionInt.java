package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionInt implements java.io.Serializable {
}
