package com.elvazo.stock.app.ui

import com.elvazo.stock.app.core.Photos

/** An arriving camera capture → the photo processor. */
fun photoCaptured(store: Store, cap: Photos.Capture): Boolean = store.c.photos.captured(cap)
