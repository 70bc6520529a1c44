package com.norbevia.pogo.async;

public class AsyncServiceBase {
}
