package com.norbevia.developer.schemas.bibus._3;

public class DeleteOptions implements java.io.Serializable {
}
