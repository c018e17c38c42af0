package com.renreren.cockpit.nativeapp.data

/** Wire-format family for a provider endpoint. */
enum class ApiStyle { OpenAi, Anthropic }
