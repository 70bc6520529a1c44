package com.norbevia.pogo.async;

public interface AsyncContext {
}
