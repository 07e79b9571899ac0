package com.elvazo.stock.app.core

import com.elvazo.stock.api.ApiError

// An error answer from the server: its ApiError body and the HTTP status.
class ApiException(val error: ApiError, val status: Int) : Exception(error.message)
