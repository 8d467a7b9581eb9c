// Stand-in for MobTech SecVerify (see SecVerify.kt): what the auth page's login button hands back.
package com.mob.secverify.datatype

class VerifyResult(val opToken: String, val token: String, val operator: String)
