package com.valtavo.logic.core.bean.exception

/** An error with an app-level [code]. */
open class BaseException(val code: Int, message: String? = null) : Exception(message)
