package com.example.sadas.store

import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.UUID

private const val TOKEN_KEY = "token_key"
private const val USER_ID_KEY = "user_id_key"
private const val DEVICE_ID_KEY = "device_id_key"
private const val USER_LANGUAGE_KEY = "user_language_key"

/** Posted with true on login and false on logout. */
const val USER_LOGIN_STATE_CHANGED = "user_login_state_changed"

/** The login token sent with every request; "" for a guest. */
val token: String get() = getSpValue(TOKEN_KEY, "")

val userId: String get() = getSpValue(USER_ID_KEY, "")

fun isLogin(): Boolean = token.isNotEmpty()

/** Remembers the login and announces it. */
fun saveLoginStore(data: LoginApiData) {
    putSpValue(TOKEN_KEY, data.token)
    putSpValue(USER_ID_KEY, data.userId)
    LiveEventBus.get(USER_LOGIN_STATE_CHANGED, Boolean::class.javaObjectType).post(true)
}

/** Forgets the login and announces it. */
fun clearLoginStore() {
    putSpValue(TOKEN_KEY, "")
    putSpValue(USER_ID_KEY, "")
    LiveEventBus.get(USER_LOGIN_STATE_CHANGED, Boolean::class.javaObjectType).post(false)
}

/** This installation's id: the server keeps a guest's data under it. */
val deviceId: String
    get() = getSpValue(DEVICE_ID_KEY, "").ifEmpty {
        UUID.randomUUID().toString().also { putSpValue(DEVICE_ID_KEY, it) }
    }

/** "uy" (Uyghur) or "zh" (Chinese). */
fun getUserLanguage(): String = getSpValue(USER_LANGUAGE_KEY, "zh")

fun isUy(): Boolean = getUserLanguage() == "uy"
