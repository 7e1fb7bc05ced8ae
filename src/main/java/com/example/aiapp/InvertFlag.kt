package com.example.aiapp

/**
 * Returns the negation of flag, so true gives false and false gives true.
 */
fun invertFlag(flag: Boolean): Boolean = !flag
