package com.example.sadas.ext

import android.widget.ImageView
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage

/** Loads [url] into this view, centre-cropped. */
fun ImageView.loadImage(url: String?) = loadImage(url, ImageOptions())
