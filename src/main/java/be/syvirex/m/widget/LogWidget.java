/*
 * Shows an in-memory list of log lines in a RecyclerView, with a button that clears it. The
 * message list is static, so every LogWidget instance and the static addMessage share one list,
 * which starts with a header line. The adapter reads that list directly by position. addMessage
 * only appends, so a caller must then call notifyDataSetChanged on a visible widget to refresh it
 * and scroll to the newest entry.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.util.LimitedQueue;

import java.util.List;

public class LogWidget extends FrameLayout {
    private static final String HEADER = "------ beginning of log";
    /**
     * Shared by all instances and constructed with 100 as its LimitedQueue argument.
     */
    private static List<String> messages = new LimitedQueue<>(100);

    static {
        messages.add(HEADER);
    }

    private RecyclerView logView;

    public LogWidget(Context context) {
        super(context);

        inflate(getContext(), R.layout.widget_log, this);

        logView = findViewById(R.id.log);
        logView.setAdapter(new LogAdapter());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest lines anchored at the bottom when there are too
        // few to fill the view.
        layoutManager.setStackFromEnd(true);
        logView.setLayoutManager(layoutManager);

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMessages();
            }
        });
    }

    public static void addMessage(String message) {
        messages.add(message);
    }

    private void clearMessages() {
        messages.clear();
        // The header text is added back after clearing, so the list is not left empty and the
        // scroll target in notifyDataSetChanged stays at index 0 or higher.
        messages.add("------ beginning of log");
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        logView.getAdapter().notifyDataSetChanged();
        // Scrolls to the last index, which holds the most recently added message.
        logView.smoothScrollToPosition(logView.getAdapter().getItemCount() - 1);
    }

    private class LogAdapter extends RecyclerView.Adapter<LogViewHolder> {
        private final LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.log_list_item, parent, false);
            return new LogViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            String message = messages.get(position);
            holder.bindView(message);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    private static class LogViewHolder extends RecyclerView.ViewHolder {
        private final TextView messageView;

        LogViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.message);
        }

        void bindView(String message) {
            messageView.setText(message);
        }
    }
}
