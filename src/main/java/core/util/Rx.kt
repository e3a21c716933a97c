package core.util

import app.core.base.common.util.AppLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/** Runs [o] for its side effects; its items are ignored and an error is only logged. */
fun <T : Any> subscribeQuietly(o: Observable<T>): Disposable =
    o.subscribe({ }, { AppLogger.error("subscribeQuietly", "ignored error", it) })
