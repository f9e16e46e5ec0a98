/*
 * Wraps a URLSpan so a click first reports the URL to an OnUrlClickListener, then lets the wrapped
 * span handle the click.
 */
package be.syvirex.m.util;

import android.support.annotation.NonNull;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class ListenableUrlSpan extends ClickableSpan {
    @NotNull
    private final URLSpan delegate;
    @NotNull
    private final OnUrlClickListener listener;

    public ListenableUrlSpan(@NonNull URLSpan delegate, @NonNull OnUrlClickListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // The listener runs before the delegate's onClick, which opens the URL, so it sees the
        // click first.
        listener.onUrlClick(widget, delegate.getURL());
        delegate.onClick(widget);
    }

    public interface OnUrlClickListener {
        void onUrlClick(View view, String url);
    }
}
