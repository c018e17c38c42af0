package com.renreren.cockpit.nativeapp.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.vector.ImageVector
import com.renreren.cockpit.nativeapp.ui.theme.CockpitExtendedColors
import com.renreren.cockpit.nativeapp.ui.theme.LocalCockpitExtendedColors

/** Composable singleton lambdas for `MessageList.kt`. */
object `ComposableSingletons$MessageListKt` {
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1314706248,
        false,
        `ComposableSingletons$MessageListKt$1`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1315455731,
        false,
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C119@4504L7,119@4407L111:MessageList.kt#rgvnut")
        // The body runs unless the composer is skipping and the changed bits show no forced or
        // changed input; this lambda takes no inputs, so skipping is the usual case after the
        // first pass.
        if ((changed and 0b1011) != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1315455731, changed, -1, "com.renreren.cockpit.nativeapp.ui.chat.ComposableSingletons${'$'}MessageListKt.lambda-2.<anonymous> (MessageList.kt:119)")
            }
            val refresh: ImageVector = Icons.Outlined.Refresh
            val localColors: CompositionLocal<CockpitExtendedColors> = LocalCockpitExtendedColors
            // The start and end markers must stay paired around the read.
            sourceInformationMarkerStart(composer, 2023513938, "CC:CompositionLocal.kt#9igjgp")
            // Reading the local ties the icon tint to the provided theme colors, so a new provider
            // value recomposes it.
            val colors = composer.consume(localColors)
            sourceInformationMarkerEnd(composer)
            // Default mask 4: the modifier argument takes its default value.
            Icon_ww6aTOc(refresh, "Régénérer", null, colors.muted, composer, 48, 4)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped pass still has to move past this group so the following slots stay
            // aligned.
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
