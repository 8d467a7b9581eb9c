package com.example.sadas.loadsir

enum class LoadContentStatus {
    DEFAULT_LOADING,
    SUCCESS,
    ERROR,
    EMPTY,
    /** An empty shelf: the empty page tells the user to collect something from the home page. */
    EMPTY_NEED_GOTO_HOME,
    NOT_LOGIN
}
