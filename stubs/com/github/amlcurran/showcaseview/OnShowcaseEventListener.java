/** Stand-in for the ShowcaseView library (com.github.amlcurran), whose served versions lack what this app calls: only the members this app calls. */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewShow(ShowcaseView showcaseView);

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);
}
