/*
 * Holds the line row's root LinearLayout, its country name text and its flag image. inflate
 * creates the row and passes it to bind, which looks up the two children and fails with the
 * missing view's resource name if either is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroro.shield.wifi.R;

/**
 * Views of line_item. inflate and bind follow the same scheme as the other bindings.
 */
public final class LineItemBinding {

    public final LinearLayout rootView;

    public final TextView countryLineName;

    public final LinearLayout layoutNodeItem;

    public final ImageView nationalFlag;

    public LineItemBinding(LinearLayout rootView, TextView countryLineName,
            LinearLayout layoutNodeItem, ImageView nationalFlag) {
        this.rootView = rootView;
        this.countryLineName = countryLineName;
        this.layoutNodeItem = layoutNodeItem;
        this.nationalFlag = nationalFlag;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static LineItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent only provides layout params here. The view is added by addView when
        // attachToParent is true, so parent must then be non-null.
        View root = inflater.inflate(R.layout.line_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LineItemBinding bind(View view) {
        int id;
        missingId: {
            // country_line_name is checked before national_flag, so when both are missing the
            // exception names country_line_name.
            id = R.id.country_line_name;
            TextView countryLineName = (TextView) view.findViewById(id);
            if (countryLineName == null) {
                break missingId;
            }

            // The root itself carries layout_node_item, so layoutNodeItem and rootView are the
            // same object.
            LinearLayout layoutNodeItem = (LinearLayout) view;

            id = R.id.national_flag;
            ImageView nationalFlag = (ImageView) view.findViewById(id);
            if (nationalFlag == null) {
                break missingId;
            }

            // A root that is not a LinearLayout fails with ClassCastException at the
            // layoutNodeItem cast, before national_flag is even looked up.
            return new LineItemBinding((LinearLayout) view, countryLineName, layoutNodeItem,
                    nationalFlag);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
