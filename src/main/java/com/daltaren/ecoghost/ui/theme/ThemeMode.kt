package com.daltaren.ecoghost.ui.theme

/** The user's theme choice; SYSTEM follows the device setting. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
