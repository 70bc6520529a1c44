package com.norbevia.developer.schemas.bibus._3;

public class UpdateOptions implements java.io.Serializable {
}
