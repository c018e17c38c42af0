package com.renreren.cockpit.nativeapp.ui

/**
 * Private to this file, so only code in AppScreen.kt can use it.
 */
private enum class AppScreen { Chat, Settings, Agents, Notes, Tools, Project, Image, Canva }
