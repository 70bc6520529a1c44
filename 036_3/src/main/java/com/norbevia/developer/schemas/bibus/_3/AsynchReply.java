package com.norbevia.developer.schemas.bibus._3;

public class AsynchReply implements java.io.Serializable {
}
