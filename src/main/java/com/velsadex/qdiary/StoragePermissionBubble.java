/*
 * A storage permission bubble that can be shown anchored to a view: horizontally at the view's
 * centre and 7 dp below its top edge, in the view's position within its own parent. getType
 * returns the fixed type 1 to the base class.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SStoragePermissionBubble;

public class StoragePermissionBubble extends SStoragePermissionBubble {
    private static final boolean DEBUG = false;
    private static final String TAG = "SStoragePermBubble";

    private static void log(String msg) {
    }

    public StoragePermissionBubble(Context context) {
        // The shorter constructors delegate with null attributes and a zero default style.
        this(context, null, 0);
    }

    public StoragePermissionBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoragePermissionBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unused")
    public StoragePermissionBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void show(View parent, View view) {
        // A view at x=40 with width 100 gives an anchor x of 90.
        show(parent, view.getX() + view.getWidth() / 2f, view.getY() + SScreen.dpToPx(7f));
    }

    @Override
    protected int getType() {
        return 1;
    }
}
