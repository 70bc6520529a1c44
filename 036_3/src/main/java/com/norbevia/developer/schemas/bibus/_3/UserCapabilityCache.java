package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityCache implements java.io.Serializable {
}
