/*
 * Wraps a drawer menu subtree that sits inside another layout, so it offers bind but no inflate.
 * FragmentHomeBinding.bind finds the included root and passes it here. bind resolves fifteen child
 * ids in a fixed order within that subtree and throws on the first one absent. The constructor
 * then stores the root and all fifteen children as final fields.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroro.shield.wifi.R;

public final class IncludeDrawerBinding {

    /**
     * Root of the included subtree. This class has no getRoot method, so callers read this field
     * directly.
     */
    public final FrameLayout rootView;

    /**
     * Found under id ad_test rather than an id matching its field name. customerOnlineLayout
     * (customer_online), funTestLayout (fun_test), rateAppLayout (rate_app) and uploadLogLayout
     * (upload_log) differ from their ids the same way, so match the layout by id, not by field
     * name.
     */
    public final LinearLayout adTestLayout;

    public final LinearLayout customerOnlineLayout;

    public final LinearLayout funTestLayout;

    public final ImageView imgLogIcon;

    public final ImageView imgRateApp;

    public final ImageView ivDrawerBack;

    public final LinearLayout linearNotification;

    public final ImageView menuCsIcon;

    public final TextView menuCsStyle;

    public final LinearLayout rateAppLayout;

    public final LinearLayout selectLine;

    public final TextView tvNotifySize;

    public final TextView tvRateApp;

    public final TextView tvUpLog;

    public final LinearLayout uploadLogLayout;

    /**
     * Assigns each argument to the field of the same position with no null check. bind passes its
     * local variables, named after the ids, in this exact order.
     */
    public IncludeDrawerBinding(FrameLayout rootView, LinearLayout adTestLayout,
            LinearLayout customerOnlineLayout, LinearLayout funTestLayout, ImageView imgLogIcon,
            ImageView imgRateApp, ImageView ivDrawerBack, LinearLayout linearNotification,
            ImageView menuCsIcon, TextView menuCsStyle, LinearLayout rateAppLayout,
            LinearLayout selectLine, TextView tvNotifySize, TextView tvRateApp, TextView tvUpLog,
            LinearLayout uploadLogLayout) {
        this.rootView = rootView;
        this.adTestLayout = adTestLayout;
        this.customerOnlineLayout = customerOnlineLayout;
        this.funTestLayout = funTestLayout;
        this.imgLogIcon = imgLogIcon;
        this.imgRateApp = imgRateApp;
        this.ivDrawerBack = ivDrawerBack;
        this.linearNotification = linearNotification;
        this.menuCsIcon = menuCsIcon;
        this.menuCsStyle = menuCsStyle;
        this.rateAppLayout = rateAppLayout;
        this.selectLine = selectLine;
        this.tvNotifySize = tvNotifySize;
        this.tvRateApp = tvRateApp;
        this.tvUpLog = tvUpLog;
        this.uploadLogLayout = uploadLogLayout;
    }

    /**
     * Searches only the given view and its descendants, so views elsewhere on the screen that
     * share these ids are never matched. id is set before each lookup, so after a break it names
     * the first absent view.
     */
    public static IncludeDrawerBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.ad_test;
            LinearLayout adTest = (LinearLayout) view.findViewById(id);
            if (adTest == null) {
                break missingId;
            }

            id = R.id.customer_online;
            LinearLayout customerOnline = (LinearLayout) view.findViewById(id);
            if (customerOnline == null) {
                break missingId;
            }

            id = R.id.fun_test;
            LinearLayout funTest = (LinearLayout) view.findViewById(id);
            if (funTest == null) {
                break missingId;
            }

            id = R.id.img_log_icon;
            ImageView imgLogIcon = (ImageView) view.findViewById(id);
            if (imgLogIcon == null) {
                break missingId;
            }

            id = R.id.img_rate_app;
            ImageView imgRateApp = (ImageView) view.findViewById(id);
            if (imgRateApp == null) {
                break missingId;
            }

            id = R.id.iv_drawer_back;
            ImageView ivDrawerBack = (ImageView) view.findViewById(id);
            if (ivDrawerBack == null) {
                break missingId;
            }

            id = R.id.linear_notification;
            LinearLayout linearNotification = (LinearLayout) view.findViewById(id);
            if (linearNotification == null) {
                break missingId;
            }

            id = R.id.menu_cs_icon;
            ImageView menuCsIcon = (ImageView) view.findViewById(id);
            if (menuCsIcon == null) {
                break missingId;
            }

            id = R.id.menu_cs_style;
            TextView menuCsStyle = (TextView) view.findViewById(id);
            if (menuCsStyle == null) {
                break missingId;
            }

            id = R.id.rate_app;
            LinearLayout rateApp = (LinearLayout) view.findViewById(id);
            if (rateApp == null) {
                break missingId;
            }

            id = R.id.select_line;
            LinearLayout selectLine = (LinearLayout) view.findViewById(id);
            if (selectLine == null) {
                break missingId;
            }

            id = R.id.tv_notify_size;
            TextView tvNotifySize = (TextView) view.findViewById(id);
            if (tvNotifySize == null) {
                break missingId;
            }

            id = R.id.tv_rate_app;
            TextView tvRateApp = (TextView) view.findViewById(id);
            if (tvRateApp == null) {
                break missingId;
            }

            id = R.id.tv_up_log;
            TextView tvUpLog = (TextView) view.findViewById(id);
            if (tvUpLog == null) {
                break missingId;
            }

            id = R.id.upload_log;
            LinearLayout uploadLog = (LinearLayout) view.findViewById(id);
            if (uploadLog == null) {
                break missingId;
            }

            // Maps the id-named locals onto the fields, for example adTest to adTestLayout and
            // rateApp to rateAppLayout. It also requires the root to be a FrameLayout, or the cast
            // throws ClassCastException.
            return new IncludeDrawerBinding((FrameLayout) view, adTest, customerOnline, funTest,
                    imgLogIcon, imgRateApp, ivDrawerBack, linearNotification, menuCsIcon,
                    menuCsStyle, rateApp, selectLine, tvNotifySize, tvRateApp, tvUpLog, uploadLog);
        }
        // When this bind was called from FragmentHomeBinding.bind, the exception propagates out
        // through it. The enclosing binding then never checks its remaining ids, such as
        // include_notify_top.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
