package com.example.sadas.main

import androidx.appcompat.app.AppCompatActivity

/** The app's main host, so far a plain page that app-wide dialogs (new-user welfare) show on; the home and "my" issues fill it. */
class MainActivity : AppCompatActivity()
