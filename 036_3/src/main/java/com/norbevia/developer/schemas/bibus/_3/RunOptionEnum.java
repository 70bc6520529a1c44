package com.norbevia.developer.schemas.bibus._3;

public class RunOptionEnum implements java.io.Serializable {
}
