package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailUnstructuredData implements java.io.Serializable {
}
