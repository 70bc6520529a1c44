package com.norbevia.developer.schemas.bibus._3;

public class RunOptionString implements java.io.Serializable {
}
