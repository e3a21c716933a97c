/*
 * Wraps the notice strip's root LinearLayout and its icon and text children in final fields, which
 * bind fills once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroro.shield.wifi.R;

/**
 * Children of include_notify_top, the urgent-notice strip of the home screen. Built with bind from
 * the include found by FragmentHomeBinding.bind; there is no inflate.
 */
public final class IncludeNotifyTopBinding {

    public final LinearLayout rootView;

    public final ImageView ivNotifyIcon;

    public final TextView tvNotifyContent;

    public IncludeNotifyTopBinding(LinearLayout rootView, ImageView ivNotifyIcon,
            TextView tvNotifyContent) {
        this.rootView = rootView;
        this.ivNotifyIcon = ivNotifyIcon;
        this.tvNotifyContent = tvNotifyContent;
    }

    /**
     * Each lookup sets id before searching, so when a child is missing the break leaves id naming
     * that view, and its resource name goes into the NullPointerException. The icon is checked
     * before the text.
     */
    public static IncludeNotifyTopBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.iv_notify_icon;
            ImageView ivNotifyIcon = (ImageView) view.findViewById(id);
            if (ivNotifyIcon == null) {
                break missingId;
            }

            id = R.id.tv_notify_content;
            TextView tvNotifyContent = (TextView) view.findViewById(id);
            if (tvNotifyContent == null) {
                break missingId;
            }

            // The root itself must be a LinearLayout; otherwise this cast throws
            // ClassCastException.
            return new IncludeNotifyTopBinding((LinearLayout) view, ivNotifyIcon, tvNotifyContent);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
