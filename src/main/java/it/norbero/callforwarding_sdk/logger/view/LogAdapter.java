/*
 * RecyclerView adapter that shows each string as one row inflated from adapter_log, with the text
 * placed in tv_log. The list is held by reference. setLogs swaps it without any change
 * notification, and LogActivity sets the adapter on the RecyclerView again after each swap.
 */
package it.norbero.callforwarding_sdk.logger.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_sdk.R;

import java.util.ArrayList;
import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogsViewHolder> {

    private LayoutInflater inflater;
    private List<String> logs;

    public LogAdapter(LayoutInflater inflater){
        this(inflater, new ArrayList<>());
    }

    public LogAdapter(LayoutInflater inflater, List<String> logs){
        this.inflater = inflater;
        this.logs = logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    @Override
    public LogsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.adapter_log, parent, false);
        LogsViewHolder holder = new LogsViewHolder(view);
        holder.view = view;
        holder.tvLog = view.findViewById(R.id.tv_log);
        return holder;
    }

    @Override
    public void onBindViewHolder(final LogsViewHolder holder, int position) {

        // The row text is looked up by the holder's adapter position, which is also stored on the
        // holder.
        String log = logs.get(holder.getAdapterPosition());
        holder.tvLog.setText(log);
        holder.position = holder.getAdapterPosition();
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * Caches the row view and its TextView, so binding a row does not repeat findViewById.
     */
    public static class LogsViewHolder extends RecyclerView.ViewHolder {
        TextView tvLog;
        int position;
        View view;

        public LogsViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
