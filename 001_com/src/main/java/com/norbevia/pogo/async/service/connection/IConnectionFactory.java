package com.norbevia.pogo.async.service.connection;

public interface IConnectionFactory {
}
