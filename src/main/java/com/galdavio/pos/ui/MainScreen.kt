package com.galdavio.pos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galdavio.pos.MainActivity
import com.galdavio.pos.MainActivityOnCreateContent

/** The whole screen of [activity]: the sign-in, setup and device gates, then the main app. */
@Composable
fun MainScreen(activity: MainActivity) {
    val content = remember(activity) { MainActivityOnCreateContent(activity) }
    content()
}
