package com.example.sadas.store

import androidx.lifecycle.MutableLiveData

/** true once the ad SDK has started (TTAdManagerHolder.init). */
val advIsStartSuccess = MutableLiveData(false)
