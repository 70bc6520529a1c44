package com.norbevia.pogo.transport;

public class ParamBucket {
}
