package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailROLAPDataSourceState implements java.io.Serializable {
}
