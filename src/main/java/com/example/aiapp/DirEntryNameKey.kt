package com.example.aiapp

/** Keys each entry of a listing by its name. */
val DirEntryNameKey: (Any) -> Any = { (it as DirEntry).name }
