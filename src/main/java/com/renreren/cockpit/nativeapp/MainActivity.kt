package com.renreren.cockpit.nativeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.renreren.cockpit.nativeapp.ui.CockpitRoot
import com.renreren.cockpit.nativeapp.ui.theme.CockpitTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CockpitTheme { CockpitRoot(app = application as CockpitApplication) }
        }
    }
}
