/*
 * Base classes for backend calls: UseCase moves a blocking run onto Rx schedulers, and
 * CachedUseCase adds a single remembered response.
 */
package core.proxy.usecase

import core.proxy.ApiClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A backend call for the pages: runs on an io thread and delivers its response on the main
 * thread. [run] returning null means there is nothing to deliver: the Observable completes empty.
 */
abstract class UseCase<Q, R : Any> {

    protected abstract fun run(request: Q): R?

    fun execute(request: Q): Observable<R> =
        ApiClient.observe { run(request) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Returns the same as execute; each subscription runs the request again.
     */
    fun executeAsync(request: Q): Observable<R> = execute(request)
}

/**
 * A use case whose last response is answered from memory unless the request asks for a fresh
 * load; [invalidate] drops that copy.
 */
abstract class CachedUseCase<Q, R : Any> : UseCase<Q, R>() {

    @Volatile
    private var cached: R? = null

    /**
     * held keeps the check and the return on a single read of cached. A load that throws leaves
     * the cache unchanged, and concurrent loads each reach the backend.
     */
    protected fun cachedOr(force: Boolean, load: () -> R): R {
        val held = cached
        if (!force && held != null) {
            return held
        }
        return load().also { cached = it }
    }

    fun invalidate() {
        cached = null
    }
}
