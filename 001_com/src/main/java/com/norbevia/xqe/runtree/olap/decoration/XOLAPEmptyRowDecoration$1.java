package com.norbevia.xqe.runtree.olap.decoration;
