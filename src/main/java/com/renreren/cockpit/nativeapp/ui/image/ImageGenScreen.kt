package com.renreren.cockpit.nativeapp.ui.image

import androidx.compose.runtime.Composable
import com.renreren.cockpit.nativeapp.ui.LabScreen

@Composable
fun ImageGenScreen(onBack: () -> Unit) = LabScreen("Image Lab", onBack)
