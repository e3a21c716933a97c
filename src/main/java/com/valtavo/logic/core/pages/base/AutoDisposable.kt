/*
 * Collects subscriptions so their owner can dispose them in one call; after clear the holder can
 * take new ones.
 */
package com.valtavo.logic.core.pages.base

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** Disposables that are disposed together when their owner goes away. */
open class AutoDisposable {
    private val disposables = CompositeDisposable()

    fun add(d: Disposable) {
        disposables.add(d)
    }

    fun clear() {
        disposables.clear()
    }
}
