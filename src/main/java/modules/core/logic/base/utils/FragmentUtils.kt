/*
 * Adds a fragment to a container view in one committed fragment transaction.
 */
package modules.core.logic.base.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentUtils {
    fun addFragment(fm: FragmentManager, fragment: Fragment, containerViewId: Int) {
        // commit() is asynchronous, so the fragment attaches when the manager runs its pending
        // transactions.
        fm.beginTransaction().add(containerViewId, fragment).commit()
    }
}
