/*
 * Callback for a tap or long press on a RecyclerView row, given the row's view and its position.
 */
package it.norbero.callforwarding_sdk.logger.view;

import android.view.View;

public interface RecyclerViewItemClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
