package com.norbevia.developer.schemas.bibus._3;

public class Group implements java.io.Serializable {
}
