/*
 * Holds a provider's name, its kind string and its list of models.
 */
package com.example.aiapp

data class Provider(val name: String, val kind: String, val models: List<String>)
