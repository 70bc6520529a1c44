package com.norbevia.developer.schemas.bibus._3;

public class EnvironmentVar implements java.io.Serializable {
}
