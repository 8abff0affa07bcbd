/*
 * Shows a list of ServiceRecyclerViewItem as two kinds of row: section titles and content rows.
 * getItemViewType maps each item's Type to a view type. onCreateViewHolder inflates the matching
 * layout into a TitleHolder or ContentHolder. onBindViewHolder hands the item to that holder's
 * bindItem. Clicks on a row or on its left or right image go to a single OnItemClickListener as
 * the row's adapter position, so the caller has to look the item up again in its own list.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.R;

import java.util.List;

public class ServiceRecyclerViewAdapter extends RecyclerView.Adapter<ServiceRecyclerViewAdapter.BaseHolder> {

    /**
     * View-type codes used by getItemViewType and onCreateViewHolder; the two methods must agree
     * on them.
     */
    private static final int TITLE   = 0;
    private static final int CONTENT = 1;

    /**
     * Held by reference, not copied, so the caller's list and this adapter share one list.
     */
    private List<ServiceRecyclerViewItem> mServiceRecyclerViewItems;
    private Context mContext;
    private OnItemClickListener mListener;

    /**
     * The methods have empty default bodies, so a listener overrides only the clicks it cares
     * about.
     */
    public interface OnItemClickListener {
        default void onClick(int position) {}
        default void onLeftImageClick(int position) {}
        default void onRightImageClick(int position) {}
    }

    public ServiceRecyclerViewAdapter(List<ServiceRecyclerViewItem> mServiceRecyclerViewItems, Context context, OnItemClickListener listener) {
        this.mServiceRecyclerViewItems = mServiceRecyclerViewItems;
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Any type other than TITLE, including a null type, falls through to CONTENT.
     */
    @Override
    public int getItemViewType(int position) {
        ServiceRecyclerViewItem item = mServiceRecyclerViewItems.get(position);

        if(item.getType() == ServiceRecyclerViewItem.Type.TITLE) {
            return TITLE;
        } else {
            return CONTENT;
        }
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView adds the row itself.
     */
    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if(viewType == TITLE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_recycler_view_adapter_title, parent, false);
            return new TitleHolder(mContext, view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_recycler_view_adapter_content, parent, false);
            return new ContentHolder(mContext, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        holder.bindItem(mServiceRecyclerViewItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mServiceRecyclerViewItems.size();
    }

    /**
     * Common holder type, so onBindViewHolder can call bindItem without knowing which row kind it
     * has.
     */
    class BaseHolder extends RecyclerView.ViewHolder {

        /**
         * The item last bound to this holder; subclasses call super.bindItem first so it stays
         * current.
         */
        private ServiceRecyclerViewItem recyclerViewItem;

        public BaseHolder(Context context, View itemView) {
            super(itemView);
        }

        public void bindItem(ServiceRecyclerViewItem item) {
            recyclerViewItem = item;
        }
    }

    /**
     * Holder for TITLE rows: title text plus an optional right image.
     */
    class TitleHolder extends BaseHolder {
        private LinearLayout lyMain;
        private TextView tvTitle;
        private ImageView imImageRight;

        public TitleHolder(Context context, View itemView) {
            super(context, itemView);

            lyMain = itemView.findViewById(R.id.ly_main);

            tvTitle = itemView.findViewById(R.id.tv_title);

            imImageRight = itemView.findViewById(R.id.im_image_right);
        }

        @Override
        public void bindItem(ServiceRecyclerViewItem item) {
            super.bindItem(item);

            // Listeners are set again on every bind, and the position is read when the click
            // happens. A row that has moved therefore reports where it is now, not where it was
            // first bound.
            lyMain.setOnClickListener(view -> {
                if(mListener != null) {
                    mListener.onClick(getAdapterPosition());
                }
            });

            tvTitle.setText(item.getTitle());

            // Holders are recycled, so the GONE branch is needed. Without it, a row with no right
            // image would still show the image of the item bound before.
            if(item.getImageRight() != null) {
                imImageRight.setVisibility(View.VISIBLE);

                imImageRight.setOnClickListener(view -> {
                    if(mListener != null) {
                        mListener.onRightImageClick(getAdapterPosition());
                    }
                });

                imImageRight.setImageBitmap(item.getImageRight());
            } else {
                imImageRight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for CONTENT rows. The subtitle, the extras and both images each appear only when set.
     */
    class ContentHolder extends BaseHolder {
        private LinearLayout lyMain;
        private TextView tvTitle;
        private TextView tvSubTitle;

        private TextView tvExtrasLeft;

        private ImageView imImageLeft;

        private TextView tvExtrasRight;

        private ImageView imImageRight;

        public ContentHolder(Context context, View itemView) {
            super(context, itemView);

            lyMain = itemView.findViewById(R.id.ly_main);

            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubTitle = itemView.findViewById(R.id.tv_subtitle);

            tvExtrasLeft = itemView.findViewById(R.id.tv_extras_left);

            imImageLeft = itemView.findViewById(R.id.im_image_left);

            tvExtrasRight = itemView.findViewById(R.id.tv_extras_right);

            imImageRight = itemView.findViewById(R.id.im_image_right);
        }

        @Override
        public void bindItem(ServiceRecyclerViewItem item) {
            super.bindItem(item);

            lyMain.setOnClickListener(view -> {
                if(mListener != null) {
                    mListener.onClick(getAdapterPosition());
                }
            });

            tvTitle.setText(item.getTitle());

            // The subtitle is parsed as HTML, so markup in it is rendered as styling instead of
            // being shown as text.
            if(item.getSubTitle() != null) {
                tvSubTitle.setVisibility(View.VISIBLE);
                tvSubTitle.setText(Html.fromHtml(item.getSubTitle()));
            } else {
                tvSubTitle.setVisibility(View.GONE);
            }

            // Each optional view below follows the same show-and-fill or hide pattern, for the
            // same recycling reason as the title row.
            if(item.getExtrasLeft() != null) {
                tvExtrasLeft.setVisibility(View.VISIBLE);
                tvExtrasLeft.setText(item.getExtrasLeft());
            } else {
                tvExtrasLeft.setVisibility(View.GONE);
            }

            // An image's click listener is attached only when that image is visible.
            if(item.getImageLeft() != null) {
                imImageLeft.setVisibility(View.VISIBLE);

                imImageLeft.setOnClickListener(view -> {
                    if(mListener != null) {
                        mListener.onLeftImageClick(getAdapterPosition());
                    }
                });

                imImageLeft.setImageBitmap(item.getImageLeft());
            } else {
                imImageLeft.setVisibility(View.GONE);
            }

            if(item.getExtrasRight() != null) {
                tvExtrasRight.setVisibility(View.VISIBLE);
                tvExtrasRight.setText(item.getExtrasRight());
            } else {
                tvExtrasRight.setVisibility(View.GONE);
            }

            if(item.getImageRight() != null) {
                imImageRight.setVisibility(View.VISIBLE);

                imImageRight.setOnClickListener(view -> {
                    if(mListener != null) {
                        mListener.onRightImageClick(getAdapterPosition());
                    }
                });

                imImageRight.setImageBitmap(item.getImageRight());
            } else {
                imImageRight.setVisibility(View.GONE);
            }
        }
    }
}
