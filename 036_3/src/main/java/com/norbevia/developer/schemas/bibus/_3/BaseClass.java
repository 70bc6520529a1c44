package com.norbevia.developer.schemas.bibus._3;

public class BaseClass implements java.io.Serializable {
}
