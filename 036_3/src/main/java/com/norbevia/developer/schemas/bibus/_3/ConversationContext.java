package com.norbevia.developer.schemas.bibus._3;

public class ConversationContext implements java.io.Serializable {
}
