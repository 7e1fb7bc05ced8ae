package com.example.aiapp

/**
 * Returns the negation of z, so true gives false and false gives true.
 */
fun invertFlag(z: Boolean): Boolean = !z
