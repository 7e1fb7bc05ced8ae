/*
 * Pairs a question id with the list of answer strings given for it.
 */
package com.example.aiapp

data class QuestionAnswer(val questionId: String, val answers: List<String>)
