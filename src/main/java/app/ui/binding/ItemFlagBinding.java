/*
 * Holds the flag cell's root FrameLayout and its flag ImageView. inflate creates the layout and
 * hands it to bind, which finds the child or throws.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norroro.shield.wifi.R;

/**
 * Views of item_flag, one flag cell of the home screen's server grid.
 */
public final class ItemFlagBinding {

    public final FrameLayout rootView;

    public final ImageView ivNationalFlag;

    public ItemFlagBinding(FrameLayout rootView, ImageView ivNationalFlag) {
        this.rootView = rootView;
        this.ivNationalFlag = ivNationalFlag;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemFlagBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The view is inflated without being attached, so parent only supplies layout params. It
        // is added afterwards when attachToParent is true, and parent must then be non-null.
        View root = inflater.inflate(R.layout.item_flag, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A missing iv_national_flag leaves the labeled block with id set, and its resource name goes
     * into the NullPointerException. A root that is not a FrameLayout fails the cast instead.
     */
    public static ItemFlagBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.iv_national_flag;
            ImageView ivNationalFlag = (ImageView) view.findViewById(id);
            if (ivNationalFlag == null) {
                break missingId;
            }

            return new ItemFlagBinding((FrameLayout) view, ivNationalFlag);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
