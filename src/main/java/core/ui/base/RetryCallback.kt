/*
 * Callback a page hands over together with an error, so that the user can run the failed action
 * again.
 */
package core.ui.base

interface RetryCallback {
    fun onRetry()
}
