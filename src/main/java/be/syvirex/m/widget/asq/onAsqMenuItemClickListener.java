/*
 * Turns a tap on a menu item into the matching callback on the external FloatingAsqMenuListener,
 * chosen by the tapped view's id. The Ad is fetched once, at the tap. The menu then collapses, and
 * the callback runs 300 ms later with that Ad.
 */
package be.syvirex.m.widget.asq;

import android.support.annotation.Nullable;
import android.view.View;

import be.syvirex.m.R;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

class onAsqMenuItemClickListener implements View.OnClickListener {

    @NotNull private final FloatingAsqMenu floatingAsqMenu;
    @Nullable private FloatingAsqMenu.FloatingAsqMenuListener externalListener;

    onAsqMenuItemClickListener(@NotNull FloatingAsqMenu floatingAsqMenu) {
        this.floatingAsqMenu = floatingAsqMenu;
    }

    @Override
    public void onClick(View button) {
        // With no external listener or no Ad, the tap does nothing and the menu stays expanded. An
        // id outside the six cases is ignored the same way.
        if (externalListener != null) {
            final Ad ad = externalListener.getAdForAsq();
            if (ad == null) {
                return;
            } else {
                switch (button.getId()) {
                    case R.id.fab_email:
                        collapseRun(new Runnable() {
                            @Override
                            public void run() {
                                externalListener.onEmailClick(ad);
                            }
                        });
                        break;
                    case R.id.fab_sms:
                        collapseRun(new Runnable() {
                            @Override
                            public void run() {
                                externalListener.onSmsClick(ad);
                            }
                        });
                        break;
                    case R.id.fab_call:
                        collapseRun(new Runnable() {
                            @Override
                            public void run() {
                                externalListener.onCallClick(ad);
                            }
                        });
                        break;
                    case R.id.fab_chat:
                        collapseRun(new Runnable() {
                            @Override
                            public void run() {
                                externalListener.onChatClick(ad);
                            }
                        });
                        break;
                    case R.id.fab_bid:
                        collapseRun(new Runnable() {
                            @Override
                            public void run() {
                                externalListener.onBidClick(ad);
                            }
                        });
                        break;
                    case R.id.fab_website:
                        collapseRun(new Runnable() {
                            @Override
                            public void run() {
                                externalListener.onWebsiteClick(ad);
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * The menu should first collapse before running an action.
     */
    private void collapseRun(final Runnable action) {
        // Collapse starts first and the action is posted on the menu view, so the callback runs
        // after the collapse has begun rather than within the same tap.
        floatingAsqMenu.collapse();
        // run the action after a short delay
        floatingAsqMenu.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because setExternalListener may have been called with null during
                // the delay. The action reads the field when it runs, so a replaced listener gets
                // the Ad fetched for the earlier tap.
                if (externalListener != null) {
                    action.run();
                }
            }
        }, 300);
    }

    void setExternalListener(@Nullable FloatingAsqMenu.FloatingAsqMenuListener externalListener) {
        this.externalListener = externalListener;
    }

    @Nullable
    Ad getAdForAsq() {
        // Lets FloatingAsqMenu reach the Ad without holding the external listener itself; it
        // returns null when no listener is set.
        return externalListener == null ? null : externalListener.getAdForAsq();
    }


}
