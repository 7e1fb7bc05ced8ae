/*
 * Defines four directions as enum constants: Up, Down, Left and Right.
 */
package com.example.aiapp

enum class Pointing { Up, Down, Left, Right }
