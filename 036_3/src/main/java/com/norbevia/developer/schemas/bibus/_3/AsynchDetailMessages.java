package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailMessages implements java.io.Serializable {
}
