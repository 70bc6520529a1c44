package com.norbevia.developer.schemas.bibus._3;

public class UserPreferenceVar implements java.io.Serializable {
}
