package com.norbevia.developer.schemas.bibus._3;

public class Account implements java.io.Serializable {
}
