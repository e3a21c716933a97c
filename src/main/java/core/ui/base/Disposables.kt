/*
 * Registers a disposable with an owner and returns the same disposable, so the call can end a
 * subscription chain.
 */
package core.ui.base

import com.valtavo.logic.core.pages.base.AutoDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** Ties this disposable to [owner]: it is disposed when the owner is cleared. */
fun Disposable.bind(owner: AutoDisposable): Disposable {
    owner.add(this)
    return this
}
