// Stand-in for MobTech SecVerify (see SecVerify.kt): a failed verification.
package com.mob.secverify.common.exception

class VerifyException(message: String?) : Exception(message)
