package com.daltaren.ecoghost.ui.movements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltaren.ecoghost.data.MovementDetail
import com.daltaren.ecoghost.data.MovementsRepository
import com.daltaren.ecoghost.data.errorMessage
import javax.inject.Inject
import kotlinx.coroutines.launch

class MovementDetailViewModel @Inject constructor(
    private val repo: MovementsRepository,
) : ViewModel() {

    private var id: String? = null

    /** Detalle cargado para el id actual; `null` mientras carga. */
    var detail by mutableStateOf<MovementDetail?>(null)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** A load is running. */
    var loading by mutableStateOf(false)
        private set

    /** Hay un borrado en curso. */
    var busy by mutableStateOf(false)
        private set

    /** Abre el id dado y lo carga desde cero. */
    fun open(movementId: String) {
        id = movementId
        // Cleared before loading so the screen shows loading instead of the previous movement.
        detail = null
        error = null
        reload()
    }

    /** Vuelve a cargar el detalle del id abierto; descarta la respuesta si el id cambió entretanto. */
    fun reload() {
        // Does nothing until open has set an id.
        val current = id ?: return
        loading = true
        viewModelScope.launch {
            runCatching { repo.detail(current) }
                .onSuccess {
                    // Keep the response only if no other id was opened while it loaded, so a slow
                    // load never shows another movement.
                    if (id == current) {
                        detail = it
                        error = null
                    }
                }
                .onFailure { if (id == current) error = it.errorMessage() }
            if (id == current) loading = false
        }
    }

    /** Borra el movimiento con el motivo dado y pasa el texto del toast a [onDone]. */
    fun delete(reason: String, onDone: (toast: String) -> Unit) {
        // Nothing can be deleted until the detail has loaded.
        val d = detail ?: return
        busy = true
        viewModelScope.launch {
            runCatching { repo.delete(d.tx.id, reason) }
                .onSuccess { onDone("Borrado · ${d.tx.description}") }
                .onFailure { error = it.errorMessage() }
            // Runs after success or failure, so a failed delete can be retried.
            busy = false
        }
    }
}
