package com.norbevia.developer.schemas.bibus._3;

public class CAM implements java.io.Serializable {
}
