package com.valtavo.logic.core.bean.exception

/** An error a use case ends with. */
class UseCaseException(code: Int, message: String? = null) : BaseException(code, message)
