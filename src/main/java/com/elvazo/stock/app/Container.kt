package com.elvazo.stock.app

import android.app.Application
import com.elvazo.stock.app.core.Api
import com.elvazo.stock.app.core.LocalDb
import com.elvazo.stock.app.core.Photos
import com.elvazo.stock.app.core.Push
import com.elvazo.stock.app.core.Repo
import com.elvazo.stock.app.core.Session
import com.elvazo.stock.app.core.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

// One container for the whole app run — created in ElvazoApplication and held for its life.
class Container(app: Application) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val session = Session(app)
    val db = LocalDb(app)
    val repo = Repo(db)
    val signedOut = MutableStateFlow(false)
    /**
     * Api only raises this flag; reacting to sign-out is left to whoever observes signedOut.
     */
    val api = Api(session) { signedOut.value = true }
    val photos = Photos(app, db, api)
    val push = Push(app, session, api)
    /**
     * Passed as a lambda so the engine reads the current foreground value on each call, not the
     * value at construction.
     */
    val sync = SyncEngine(app, repo, api, session, photos, push, scope) { foreground }

    // Whether the app is in the foreground; read by the sync engine.
    @Volatile
    var foreground = false
}
