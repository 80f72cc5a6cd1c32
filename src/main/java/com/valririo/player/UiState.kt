/*
 * Holds screen selections as Compose snapshot state, so composables that read a property recompose
 * whenever it is reassigned.
 */
package com.valririo.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class UiState {
    var tab by mutableStateOf(0)
    var group by mutableStateOf("Todos")
    var search by mutableStateOf("")
    var sort by mutableStateOf(1)
    /**
     * Starts with no key selected.
     */
    var selKey by mutableStateOf<String?>(null)
}
