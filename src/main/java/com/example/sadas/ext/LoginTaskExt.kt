package com.example.sadas.ext

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** true when the text holds Arabic-script (Uyghur) letters. */
fun String.containsUighur(): Boolean = any { it in '\u0600'..'\u06FF' }

fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
