package com.elvazo.stock.app.ui

import android.net.Uri
import com.elvazo.stock.app.core.Photos

/** Hand a picked gallery Uri to the photo processor. */
fun photoFromGallery(store: Store, uri: Uri): Photos.Capture? = store.c.photos.fromGallery(uri)
