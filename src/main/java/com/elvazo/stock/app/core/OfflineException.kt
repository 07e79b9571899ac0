package com.elvazo.stock.app.core

import java.io.IOException

// The request couldn't be made at all (no network).
class OfflineException(cause: Throwable? = null) : IOException("You are offline.", cause)
