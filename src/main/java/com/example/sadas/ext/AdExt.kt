package com.example.sadas.ext

/** Business codes of a locked episode: a reward ad can unlock it, or only VIP can. */
const val CODE_LOOK_ADV = 1001
const val CODE_TAKE_VIP = 1002

fun canLookAdv(code: Int) = code == CODE_LOOK_ADV

fun takeVip(code: Int) = code == CODE_TAKE_VIP
