package com.renreren.cockpit.nativeapp.ui

/**
 * The app's destinations; CockpitRoot switches between them.
 */
internal enum class AppScreen { Chat, Settings, Agents, Notes, Tools, Project, Image, Canva }
