/*
 * Returns an importable's id field as is, with no other processing.
 */
package com.example.aiapp

internal object ImportableIdSelector {
  operator fun invoke(session: Importable): String = session.id
}
