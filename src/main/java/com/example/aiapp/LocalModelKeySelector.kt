/*
 * Gives each local model's key as its lazy-list item key.
 */
package com.example.aiapp

class LocalModelKeySelector : (LocalModel) -> Any {
    override fun invoke(model: LocalModel): Any {
        return model.key
    }
}
