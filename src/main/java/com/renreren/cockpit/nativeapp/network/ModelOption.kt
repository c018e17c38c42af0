/*
 * Holds a model id and name, with free and premium flags that default to false.
 */
package com.renreren.cockpit.nativeapp.network

data class ModelOption(
  val id: String,
  val name: String,
  val isFree: Boolean = false,
  val isPremium: Boolean = false
)
