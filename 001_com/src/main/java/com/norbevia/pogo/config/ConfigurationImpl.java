package com.norbevia.pogo.config;

public class ConfigurationImpl {
}
