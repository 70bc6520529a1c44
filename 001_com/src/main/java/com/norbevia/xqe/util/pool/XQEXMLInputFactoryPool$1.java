package com.norbevia.xqe.util.pool;
