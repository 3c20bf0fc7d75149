package kr.co.sysavan.sscore

import android.app.Application

/**
 * The core that the other libraries share: the application and the app's CMS id.
 */
object SSCore {
    lateinit var application: Application
        private set

    lateinit var cmsId: String
        private set

    fun initialize(application: Application, cmsId: String) {
        this.application = application
        this.cmsId = cmsId
    }
}
