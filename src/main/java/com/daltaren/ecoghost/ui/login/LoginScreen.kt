package com.daltaren.ecoghost.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape

@Composable
fun LoginScreen() {
    val vm: LoginViewModel = hiltViewModel()
    val c = Eco.colors
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("EcoGhost", style = MaterialTheme.typography.headlineLarge, color = c.accent)
        Text("Entra con tu cuenta", color = c.muted)
        OutlinedTextField(
            vm.email, vm::onEmail, Modifier.fillMaxWidth(),
            label = { Text("Correo") }, singleLine = true, shape = EcoShape.field,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            vm.password, vm::onPassword, Modifier.fillMaxWidth(),
            label = { Text("Contraseña") }, singleLine = true, shape = EcoShape.field,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        vm.error?.let { Text(it, color = c.danger, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = vm::login,
            enabled = !vm.busy && vm.email.isNotBlank() && vm.password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = EcoShape.field,
            colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
        ) {
            if (vm.busy) CircularProgressIndicator(Modifier.size(20.dp), color = c.onAccent, strokeWidth = 2.dp)
            else Text("Entrar")
        }
    }
}
