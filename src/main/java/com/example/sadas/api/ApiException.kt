package com.example.sadas.api

/** A business failure: the server answered with a [code] other than success. */
class ApiException(val code: Int, override val message: String?) : Exception(message)
