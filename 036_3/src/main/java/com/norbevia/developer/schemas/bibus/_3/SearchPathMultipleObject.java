package com.norbevia.developer.schemas.bibus._3;

public class SearchPathMultipleObject implements java.io.Serializable {
}
