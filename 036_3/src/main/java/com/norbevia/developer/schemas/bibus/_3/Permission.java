package com.norbevia.developer.schemas.bibus._3;

public class Permission implements java.io.Serializable {
}
