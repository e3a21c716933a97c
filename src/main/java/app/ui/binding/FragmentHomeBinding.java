/*
 * Wraps the home screen layout in typed references. inflate builds the view tree from a layout
 * resource. bind finds each required child by id and checks that it is present. The binding then
 * holds one final field per view, so callers skip repeated lookups. Two entries, the drawer and
 * the top notice area, are themselves bindings, built by their own bind methods from included
 * subtrees. If any required view is absent, bind throws rather than return a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norroro.shield.wifi.R;
import com.norroro.shield.wifi.pages.ad.HomeBannerView;
import com.norroro.shield.wifi.pages.home.widgets.VPNConnectedView;
import com.norroro.shield.wifi.pages.home.widgets.VPNOperationButton;

/**
 * All references point into the single tree whose root is rootView. The class holds no logic
 * beyond the lookups done in bind.
 */
public final class FragmentHomeBinding {

    /**
     * This is the very view passed to bind, cast to FrameLayout. getRoot returns the same object.
     */
    public final FrameLayout rootView;

    public final ImageView btnHomeDrawer;

    public final VPNOperationButton btnVpnOperation;

    public final ImageView closeUpdateTip;

    public final LinearLayout drawerSlideLayout;

    public final FrameLayout flShowProgress;

    public final HomeBannerView homeBannerView;

    public final DrawerLayout homeDrawerLayout;

    public final RelativeLayout homeOperationLayout;

    /**
     * Nested binding for the included drawer subtree. It is built by IncludeDrawerBinding.bind
     * from the view with id include_drawer_layout, and its fields reach only into that subtree.
     */
    public final IncludeDrawerBinding includeDrawerLayout;

    /**
     * Nested binding built by IncludeNotifyTopBinding.bind from the view with id
     * include_notify_top.
     */
    public final IncludeNotifyTopBinding includeNotifyTop;

    public final ConstraintLayout layoutHomeGrid;

    public final LinearLayoutCompat layoutHomeLine;

    public final LinearLayoutCompat layoutHomeNetworkSpeed;

    public final LinearLayoutCompat layoutHomeSignalStrength;

    public final LinearLayout layoutTopContainer;

    public final LinearLayout linearTopNotify;

    public final RecyclerView recyclerviewHomeLine;

    public final RelativeLayout rlHomeGroup;

    public final TextView tvHomeLine;

    public final TextView tvHomeNetworkSpeed;

    public final TextView tvHomeSignalStrength;

    public final CardView versionUpdateTip;

    /**
     * Typed as a plain View, so bind accepts any view class at view_ad_occupy and performs no cast
     * for it.
     */
    public final View viewAdOccupy;

    public final VPNConnectedView vpnConnectedView;

    /**
     * Stores each reference exactly as given, with no null check. bind is the path that ensures
     * every argument is non-null before calling here.
     */
    public FragmentHomeBinding(FrameLayout rootView, ImageView btnHomeDrawer,
            VPNOperationButton btnVpnOperation, ImageView closeUpdateTip,
            LinearLayout drawerSlideLayout, FrameLayout flShowProgress, HomeBannerView homeBannerView,
            DrawerLayout homeDrawerLayout, RelativeLayout homeOperationLayout,
            IncludeDrawerBinding includeDrawerLayout, IncludeNotifyTopBinding includeNotifyTop,
            ConstraintLayout layoutHomeGrid, LinearLayoutCompat layoutHomeLine,
            LinearLayoutCompat layoutHomeNetworkSpeed, LinearLayoutCompat layoutHomeSignalStrength,
            LinearLayout layoutTopContainer, LinearLayout linearTopNotify,
            RecyclerView recyclerviewHomeLine, RelativeLayout rlHomeGroup, TextView tvHomeLine,
            TextView tvHomeNetworkSpeed, TextView tvHomeSignalStrength, CardView versionUpdateTip,
            View viewAdOccupy, VPNConnectedView vpnConnectedView) {
        this.rootView = rootView;
        this.btnHomeDrawer = btnHomeDrawer;
        this.btnVpnOperation = btnVpnOperation;
        this.closeUpdateTip = closeUpdateTip;
        this.drawerSlideLayout = drawerSlideLayout;
        this.flShowProgress = flShowProgress;
        this.homeBannerView = homeBannerView;
        this.homeDrawerLayout = homeDrawerLayout;
        this.homeOperationLayout = homeOperationLayout;
        this.includeDrawerLayout = includeDrawerLayout;
        this.includeNotifyTop = includeNotifyTop;
        this.layoutHomeGrid = layoutHomeGrid;
        this.layoutHomeLine = layoutHomeLine;
        this.layoutHomeNetworkSpeed = layoutHomeNetworkSpeed;
        this.layoutHomeSignalStrength = layoutHomeSignalStrength;
        this.layoutTopContainer = layoutTopContainer;
        this.linearTopNotify = linearTopNotify;
        this.recyclerviewHomeLine = recyclerviewHomeLine;
        this.rlHomeGroup = rlHomeGroup;
        this.tvHomeLine = tvHomeLine;
        this.tvHomeNetworkSpeed = tvHomeNetworkSpeed;
        this.tvHomeSignalStrength = tvHomeSignalStrength;
        this.versionUpdateTip = versionUpdateTip;
        this.viewAdOccupy = viewAdOccupy;
        this.vpnConnectedView = vpnConnectedView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot set to false, so the inflater returns the layout's own root
     * rather than parent. It still uses a non-null parent to build the root's layout parameters.
     * The root is then added by hand only when attachToParent is true, in which case parent must
     * not be null, since addView is called on it.
     */
    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_home_shield, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The freshly inflated tree goes through the same checks as any view passed to bind, so a
        // layout lacking a required id fails here.
        return bind(root);
    }

    /**
     * Looks up each id in a fixed order inside the labeled block, and the first null lookup breaks
     * out. Because id is set before every lookup, it still holds the id that failed. findViewById
     * searches the view and its descendants and returns the first match, so a duplicated id
     * resolves to whichever view is found first. Each cast throws ClassCastException if the found
     * view has another class.
     */
    public static FragmentHomeBinding bind(View view) {
        int id;
        // The labeled block gives every failed lookup a single exit to the throw at the end,
        // instead of a separate throw at each check.
        missingId: {
            id = R.id.btn_home_drawer;
            ImageView btnHomeDrawer = (ImageView) view.findViewById(id);
            if (btnHomeDrawer == null) {
                break missingId;
            }

            id = R.id.btn_vpn_operation;
            VPNOperationButton btnVpnOperation = (VPNOperationButton) view.findViewById(id);
            if (btnVpnOperation == null) {
                break missingId;
            }

            id = R.id.close_update_tip;
            ImageView closeUpdateTip = (ImageView) view.findViewById(id);
            if (closeUpdateTip == null) {
                break missingId;
            }

            id = R.id.drawer_slide_layout;
            LinearLayout drawerSlideLayout = (LinearLayout) view.findViewById(id);
            if (drawerSlideLayout == null) {
                break missingId;
            }

            id = R.id.fl_show_progress;
            FrameLayout flShowProgress = (FrameLayout) view.findViewById(id);
            if (flShowProgress == null) {
                break missingId;
            }

            id = R.id.home_banner_view;
            HomeBannerView homeBannerView = (HomeBannerView) view.findViewById(id);
            if (homeBannerView == null) {
                break missingId;
            }

            id = R.id.home_drawer_layout;
            DrawerLayout homeDrawerLayout = (DrawerLayout) view.findViewById(id);
            if (homeDrawerLayout == null) {
                break missingId;
            }

            id = R.id.home_operation_layout;
            RelativeLayout homeOperationLayout = (RelativeLayout) view.findViewById(id);
            if (homeOperationLayout == null) {
                break missingId;
            }

            // The included subtree is fetched as a plain View and handed to its own binding class.
            // That call runs before the later ids here are checked, so an error inside the drawer
            // subtree is raised first.
            id = R.id.include_drawer_layout;
            View includeDrawerLayout = view.findViewById(id);
            if (includeDrawerLayout == null) {
                break missingId;
            }
            // IncludeDrawerBinding.bind also requires this view to be a FrameLayout that contains
            // all fifteen of its own child ids. Otherwise it throws from inside this method.
            IncludeDrawerBinding binding_includeDrawerLayout = IncludeDrawerBinding.bind(includeDrawerLayout);

            id = R.id.include_notify_top;
            View includeNotifyTop = view.findViewById(id);
            if (includeNotifyTop == null) {
                break missingId;
            }
            IncludeNotifyTopBinding binding_includeNotifyTop = IncludeNotifyTopBinding.bind(includeNotifyTop);

            id = R.id.layout_home_grid;
            ConstraintLayout layoutHomeGrid = (ConstraintLayout) view.findViewById(id);
            if (layoutHomeGrid == null) {
                break missingId;
            }

            id = R.id.layout_home_line;
            LinearLayoutCompat layoutHomeLine = (LinearLayoutCompat) view.findViewById(id);
            if (layoutHomeLine == null) {
                break missingId;
            }

            id = R.id.layout_home_network_speed;
            LinearLayoutCompat layoutHomeNetworkSpeed = (LinearLayoutCompat) view.findViewById(id);
            if (layoutHomeNetworkSpeed == null) {
                break missingId;
            }

            id = R.id.layout_home_signal_strength;
            LinearLayoutCompat layoutHomeSignalStrength = (LinearLayoutCompat) view.findViewById(id);
            if (layoutHomeSignalStrength == null) {
                break missingId;
            }

            id = R.id.layout_top_container;
            LinearLayout layoutTopContainer = (LinearLayout) view.findViewById(id);
            if (layoutTopContainer == null) {
                break missingId;
            }

            id = R.id.linear_top_notify;
            LinearLayout linearTopNotify = (LinearLayout) view.findViewById(id);
            if (linearTopNotify == null) {
                break missingId;
            }

            id = R.id.recyclerview_home_line;
            RecyclerView recyclerviewHomeLine = (RecyclerView) view.findViewById(id);
            if (recyclerviewHomeLine == null) {
                break missingId;
            }

            id = R.id.rl_home_group;
            RelativeLayout rlHomeGroup = (RelativeLayout) view.findViewById(id);
            if (rlHomeGroup == null) {
                break missingId;
            }

            id = R.id.tv_home_line;
            TextView tvHomeLine = (TextView) view.findViewById(id);
            if (tvHomeLine == null) {
                break missingId;
            }

            id = R.id.tv_home_network_speed;
            TextView tvHomeNetworkSpeed = (TextView) view.findViewById(id);
            if (tvHomeNetworkSpeed == null) {
                break missingId;
            }

            id = R.id.tv_home_signal_strength;
            TextView tvHomeSignalStrength = (TextView) view.findViewById(id);
            if (tvHomeSignalStrength == null) {
                break missingId;
            }

            id = R.id.version_update_tip;
            CardView versionUpdateTip = (CardView) view.findViewById(id);
            if (versionUpdateTip == null) {
                break missingId;
            }

            id = R.id.view_ad_occupy;
            View viewAdOccupy = view.findViewById(id);
            if (viewAdOccupy == null) {
                break missingId;
            }

            id = R.id.vpn_connected_view;
            VPNConnectedView vpnConnectedView = (VPNConnectedView) view.findViewById(id);
            if (vpnConnectedView == null) {
                break missingId;
            }

            // This line is reached only after every lookup succeeded. The root cast still requires
            // view itself to be a FrameLayout, which none of the lookups checked.
            return new FragmentHomeBinding((FrameLayout) view, btnHomeDrawer, btnVpnOperation,
                    closeUpdateTip, drawerSlideLayout, flShowProgress, homeBannerView,
                    homeDrawerLayout, homeOperationLayout, binding_includeDrawerLayout,
                    binding_includeNotifyTop, layoutHomeGrid, layoutHomeLine,
                    layoutHomeNetworkSpeed, layoutHomeSignalStrength, layoutTopContainer,
                    linearTopNotify, recyclerviewHomeLine, rlHomeGroup, tvHomeLine,
                    tvHomeNetworkSpeed, tvHomeSignalStrength, versionUpdateTip, viewAdOccupy,
                    vpnConnectedView);
        }
        // Reached only through a break, with id naming the first absent view. getResourceName
        // turns it into the full resource name for the message. For example, if btn_home_drawer is
        // found but btn_vpn_operation is not, id equals R.id.btn_vpn_operation, the message names
        // that id, and no later id is checked.
        String missingId = view.getResources().getResourceName(id);
        // NullPointerException is unchecked, so callers are not forced to catch it. The exception
        // signals a layout that lacks an id this binding needs.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
