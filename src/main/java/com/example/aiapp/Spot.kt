package com.example.aiapp

/**
 * A [path] that is either a folder ([Dir]) or a file ([Doc]).
 */
sealed class Spot(val path: String) {
    /**
     * Neither subclass adds state beyond path, so only the type tells them apart.
     */
    class Dir(path: String) : Spot(path)
    class Doc(path: String) : Spot(path)
}
