package com.norbevia.developer.schemas.bibus._3;

public class AsynchReplyStatusEnum implements java.io.Serializable {
}
