package com.elvazo.stock.app

import android.app.Application
import androidx.work.Configuration
import com.elvazo.stock.app.core.Notices

class ElvazoApplication : Application(), Configuration.Provider {
    lateinit var container: Container
        private set

    // WorkManager starts from this when androidx.startup hasn't started it before onCreate
    // (no manifest merger here, and Robolectric runs no content providers before the app).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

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
