package com.norbevia.developer.schemas.bibus._3;

public class MonitorOptionEnum implements java.io.Serializable {
}
