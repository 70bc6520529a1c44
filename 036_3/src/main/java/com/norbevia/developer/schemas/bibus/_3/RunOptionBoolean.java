package com.norbevia.developer.schemas.bibus._3;

public class RunOptionBoolean implements java.io.Serializable {
}
