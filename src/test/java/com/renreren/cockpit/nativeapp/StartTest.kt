package com.renreren.cockpit.nativeapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = appCompose()

    @Test fun launchShowsSplashThenEmptyChat() {
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Cockpit Multi-IA").assertIsDisplayed()
        compose.mainClock.autoAdvance = true
        compose.started()
        compose.onNodeWithText("Cockpit Multi-IA").assertDoesNotExist()
    }
}
