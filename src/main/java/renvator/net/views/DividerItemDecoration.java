/*
 * Thin subclass of the support DividerItemDecoration that only passes context and orientation
 * through.
 */
package renvator.net.views;

import android.content.Context;

public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
