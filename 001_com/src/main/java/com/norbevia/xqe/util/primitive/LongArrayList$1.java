package com.norbevia.xqe.util.primitive;
