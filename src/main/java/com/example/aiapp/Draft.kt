package com.example.aiapp

internal data class Draft(
  val picked: Set<String> = emptySet(),
  val other: String = "",
) {
  /**
   * A draft counts as answered once an option is picked or the free text holds more than
   * whitespace.
   */
  val settled: Boolean get() = picked.isNotEmpty() || other.isNotBlank()

  /** The raw strings sent as `answers` for this draft against a question. */
  fun answers(options: List<QuestionOption>): List<String> =
    if (other.isNotBlank()) listOf(other.trim())
    else options.map { it.label }.filter { it in picked }
}
