package com.norbevia.developer.schemas.bibus._3;

public class Guid implements java.io.Serializable {
}
