package com.example.sadas.utils

/** The receiver is the key: `"key".getSpValue(false)`. */
fun <T> String.getSpValue(default: T): T = getSpValue(this, default)
