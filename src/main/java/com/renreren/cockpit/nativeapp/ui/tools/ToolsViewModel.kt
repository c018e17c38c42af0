/*
 * Keeps the tools screen state in a StateFlow and runs the selected utility on request. Each
 * setter replaces the whole state with a copy, so observers see each change. runTool reads the
 * current tool, input and chosen action, passes them to UtilityTools.run and stores the returned
 * text as output. Switching tools clears the output but keeps the input.
 */
package com.renreren.cockpit.nativeapp.ui.tools

import androidx.lifecycle.ViewModel
import com.renreren.cockpit.nativeapp.data.ToolDef
import com.renreren.cockpit.nativeapp.data.UtilityTools
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ToolsViewModel : ViewModel() {

    private val _ui = MutableStateFlow(ToolsUiState())
    val ui: StateFlow<ToolsUiState> = _ui.asStateFlow()

    val tools: List<ToolDef> = UtilityTools.all

    fun selectTool(id: String) {
        _ui.value = _ui.value.copy(activeToolId = id, output = "")
    }

    fun onInputChange(value: String) {
        _ui.value = _ui.value.copy(input = value)
        // Live-update for stats
        if (_ui.value.activeToolId == "stats") {
            runTool()
        }
    }

    fun setJsonAction(action: String) {
        _ui.value = _ui.value.copy(jsonAction = action)
    }

    fun setBase64Action(action: String) {
        _ui.value = _ui.value.copy(base64Action = action)
    }

    fun runTool() {
        val state = _ui.value
        // Tools not matched below run with an empty options map.
        val options = mutableMapOf<String, String>()
        
        when (state.activeToolId) {
            "json" -> options["action"] = state.jsonAction
            "base64" -> options["action"] = state.base64Action
            "url" -> options["action"] = state.base64Action
        }

        val result = UtilityTools.run(state.activeToolId, state.input, options)
        _ui.value = state.copy(output = result)
    }

    fun sendOutputToChat(onResult: (String) -> Unit) {
        val out = _ui.value.output
        // Blank output, for example right after switching tools, sends nothing.
        if (out.isNotBlank()) {
            onResult(out)
        }
    }
}
