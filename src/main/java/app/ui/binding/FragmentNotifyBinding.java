/*
 * Wraps the notification list screen. inflate builds it from a layout resource, and bind collects
 * its required children by id, throwing if any is absent. A returned binding therefore holds
 * non-null references to every field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norroro.shield.wifi.R;

public final class FragmentNotifyBinding {

    public final LinearLayout rootView;

    public final LinearLayout linearNoData;

    public final Toolbar notifyPageToolbar;

    /**
     * Holds the same object as rootView. bind takes it from the root by a cast instead of a
     * lookup, so it can never be reported as missing.
     */
    public final LinearLayout rootContentLayout;

    public final RecyclerView recyclerviewNotify;

    public final SwipeRefreshLayout refreshNotifyList;

    public FragmentNotifyBinding(LinearLayout rootView, LinearLayout linearNoData,
            Toolbar notifyPageToolbar, LinearLayout rootContentLayout,
            RecyclerView recyclerviewNotify, SwipeRefreshLayout refreshNotifyList) {
        this.rootView = rootView;
        this.linearNoData = linearNoData;
        this.notifyPageToolbar = notifyPageToolbar;
        this.rootContentLayout = rootContentLayout;
        this.recyclerviewNotify = recyclerviewNotify;
        this.refreshNotifyList = refreshNotifyList;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentNotifyBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so that inflate returns the new root. The root is added to
        // parent by hand afterwards, which needs a non-null parent whenever attachToParent is
        // true.
        View root = inflater.inflate(R.layout.fragment_notify_shield, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentNotifyBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.linear_no_data;
            LinearLayout linearNoData = (LinearLayout) view.findViewById(id);
            if (linearNoData == null) {
                break missingId;
            }

            id = R.id.notify_page_toolbar;
            Toolbar notifyPageToolbar = (Toolbar) view.findViewById(id);
            if (notifyPageToolbar == null) {
                break missingId;
            }

            // No id check applies here; the cast throws ClassCastException if the root is not a
            // LinearLayout. id keeps its previous value, and the next lookup overwrites it before
            // anything reads it.
            LinearLayout rootContentLayout = (LinearLayout) view;

            id = R.id.recyclerview_notify;
            RecyclerView recyclerviewNotify = (RecyclerView) view.findViewById(id);
            if (recyclerviewNotify == null) {
                break missingId;
            }

            id = R.id.refresh_notify_list;
            SwipeRefreshLayout refreshNotifyList = (SwipeRefreshLayout) view.findViewById(id);
            if (refreshNotifyList == null) {
                break missingId;
            }

            return new FragmentNotifyBinding((LinearLayout) view, linearNoData, notifyPageToolbar,
                    rootContentLayout, recyclerviewNotify, refreshNotifyList);
        }
        // id holds the first missing id in lookup order. For example, if recyclerview_notify is
        // absent, the message names it and refresh_notify_list is never checked.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
