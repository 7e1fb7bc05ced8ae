package com.example.aiapp

/** Keys each entry of a listing by its name. */
private val DirEntryNameKey: (Any) -> Any = { (it as DirEntry).name }
