/*
 * Wraps the line selection screen. inflate builds it from a layout resource, and bind resolves its
 * refresh layout, list, toolbar and two text views by id, throwing on the first one absent. The
 * root view is stored twice, as rootView and rootContainer, so a returned binding never holds a
 * null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norroro.shield.wifi.R;

public final class FragmentSelectLineBinding {

    public final LinearLayout rootView;

    public final SwipeRefreshLayout selectLineRefresh;

    /**
     * Holds the same object as rootView. bind assigns it by casting the root, with no lookup and
     * no id check.
     */
    public final LinearLayout rootContainer;

    public final RecyclerView selectLineRv;

    public final Toolbar selectLineToolbar;

    public final TextView tvNetworkMode;

    public final TextView tvSelectedCountry;

    public FragmentSelectLineBinding(LinearLayout rootView,
            SwipeRefreshLayout selectLineRefresh, LinearLayout rootContainer,
            RecyclerView selectLineRv, Toolbar selectLineToolbar, TextView tvNetworkMode,
            TextView tvSelectedCountry) {
        this.rootView = rootView;
        this.selectLineRefresh = selectLineRefresh;
        this.rootContainer = rootContainer;
        this.selectLineRv = selectLineRv;
        this.selectLineToolbar = selectLineToolbar;
        this.tvNetworkMode = tvNetworkMode;
        this.tvSelectedCountry = tvSelectedCountry;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentSelectLineBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated unattached so that the call returns the layout root. The root is then added to
        // parent only when attachToParent is true, and in that case parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_select_line_shield, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks select_line_refresh, select_line_rv, select_line_toolbar, tv_network_mode and
     * tv_selected_country in that order and stops at the first one absent. The root is read by a
     * cast rather than a lookup, and it must be a LinearLayout or the cast throws.
     */
    public static FragmentSelectLineBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.select_line_refresh;
            SwipeRefreshLayout selectLineRefresh = (SwipeRefreshLayout) view.findViewById(id);
            if (selectLineRefresh == null) {
                break missingId;
            }

            // id still holds R.id.select_line_refresh at this point, and it is overwritten by the
            // next lookup before any check reads it.
            LinearLayout rootContainer = (LinearLayout) view;

            id = R.id.select_line_rv;
            RecyclerView selectLineRv = (RecyclerView) view.findViewById(id);
            if (selectLineRv == null) {
                break missingId;
            }

            id = R.id.select_line_toolbar;
            Toolbar selectLineToolbar = (Toolbar) view.findViewById(id);
            if (selectLineToolbar == null) {
                break missingId;
            }

            id = R.id.tv_network_mode;
            TextView tvNetworkMode = (TextView) view.findViewById(id);
            if (tvNetworkMode == null) {
                break missingId;
            }

            id = R.id.tv_selected_country;
            TextView tvSelectedCountry = (TextView) view.findViewById(id);
            if (tvSelectedCountry == null) {
                break missingId;
            }

            return new FragmentSelectLineBinding((LinearLayout) view, selectLineRefresh,
                    rootContainer, selectLineRv, selectLineToolbar, tvNetworkMode,
                    tvSelectedCountry);
        }
        // For example, if tv_network_mode is absent, id equals R.id.tv_network_mode, the message
        // names it, and tv_selected_country is never looked up.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
