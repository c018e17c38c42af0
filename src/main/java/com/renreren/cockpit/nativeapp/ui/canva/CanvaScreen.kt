package com.renreren.cockpit.nativeapp.ui.canva

import androidx.compose.runtime.Composable
import com.renreren.cockpit.nativeapp.ui.LabScreen

@Composable
fun CanvaScreen(onBack: () -> Unit) = LabScreen("Canva Lab", onBack)
