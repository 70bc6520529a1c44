package com.norbevia.developer.schemas.bibus._3;

public class Tracking implements java.io.Serializable {
}
