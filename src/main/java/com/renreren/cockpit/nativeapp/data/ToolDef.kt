/*
 * Groups a tool's id, icon, name and description as four read-only strings.
 */
package com.renreren.cockpit.nativeapp.data

/**
 * Being a data class, equality and hashing compare all four fields.
 */
data class ToolDef(
    val id: String,
    val icon: String,
    val name: String,
    val desc: String
)
