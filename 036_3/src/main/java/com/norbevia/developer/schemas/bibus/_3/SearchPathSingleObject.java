package com.norbevia.developer.schemas.bibus._3;

public class SearchPathSingleObject implements java.io.Serializable {
}
