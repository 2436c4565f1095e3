/*
 * A single-line outlined search field whose text lives with the caller. Each keystroke goes to
 * onChange, and the field shows only the value passed back in. The trailing button hands closing
 * to onClose.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape

/** Campo de búsqueda de movimientos; [onClose] lo cierra. */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, onClose: () -> Unit) {
    val colors = Eco.colors
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text("Buscar movimientos") },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = colors.muted) },
        trailingIcon = { IconButton(onClick = onClose) { SearchFieldCloseIcon(colors)() } },
        shape = EcoShape.field,
    )
}
