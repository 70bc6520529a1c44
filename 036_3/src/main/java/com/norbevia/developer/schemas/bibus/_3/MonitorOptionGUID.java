package com.norbevia.developer.schemas.bibus._3;

public class MonitorOptionGUID implements java.io.Serializable {
}
