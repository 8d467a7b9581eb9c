// Stand-in for StarrySky's `orDef` helper (com.lzx.starrysky.utils), which no registry serves.
package com.lzx.starrysky.utils

fun Boolean?.orDef(default: Boolean = false): Boolean = this ?: default
