package com.norbevia.developer.schemas.bibus._3;

public class _package implements java.io.Serializable {
}
