package com.elvazo.stock.app

import android.app.Application
import com.elvazo.stock.app.core.Notices

class ElvazoApplication : Application() {
    lateinit var container: Container
        private set

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before any notification is posted.
        Notices.createChannels(this)
        container = Container(this)
        // A null id means no user is signed in.
        container.repo.load(container.session.user?.id)
        // Started after the repo load, so sync begins from the cached state.
        container.sync.start()
    }
}
