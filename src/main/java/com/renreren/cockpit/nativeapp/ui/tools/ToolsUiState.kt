/*
 * Immutable tools screen state: selected tool, input, output and per-tool action choices.
 */
package com.renreren.cockpit.nativeapp.ui.tools

data class ToolsUiState(
    val activeToolId: String = "json",
    val input: String = "",
    val output: String = "",
    val jsonAction: String = "format",
    val base64Action: String = "encode"
)
