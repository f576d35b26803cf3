package com.dratavia.abc.nroom

import com.orhanobut.logger.Logger
import com.dratavia.libdownload.DownloadRepository
import io.reactivex.functions.Consumer

/**
 * Logs the reply to a course situation upload and, if requested, removes the cached "situation2" entry.
 */
class CourseSituationSender(private val withCache: Boolean) : Consumer<Any> {
    override fun accept(value: Any) {
        Logger.i("send course situation " + value)
        // The "situation2" cache is kept unless requested; a null repository instance skips
        // deletion.
        if (withCache) {
            DownloadRepository.instance?.deleteCacheByType("situation2")
        }
    }
}
