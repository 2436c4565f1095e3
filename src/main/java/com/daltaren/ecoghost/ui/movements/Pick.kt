package com.daltaren.ecoghost.ui.movements

/** Selector de dimensión que se está eligiendo. */
enum class Pick { ACCOUNT, CATEGORY, PERIOD, RANGE, STATUS }
