package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.apiJson
import java.io.IOException
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/** The message a screen shows for a failed call: the server's own {"message": …} when it sent one. */
fun Throwable.errorMessage(): String = when (this) {
    is HttpException -> runCatching {
        // The error body can be read once; a second read fails and falls back to the code.
        apiJson.parseToJsonElement(response()?.errorBody()?.string().orEmpty())
            .jsonObject["message"]?.jsonPrimitive?.contentOrNull
    }.getOrNull() ?: "El servidor respondió con un error (${code()})"
    is IOException -> "No hay conexión con el servidor"
    else -> message ?: "Algo salió mal"
}
