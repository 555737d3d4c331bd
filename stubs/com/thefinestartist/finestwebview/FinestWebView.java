/*
 * Stand-in for the FinestWebView library (no registry here serves it): the builder keeps the calls the
 * app makes and show(url) opens the page with an ACTION_VIEW intent, using the given animations.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FinestWebView {

    public static class Builder {
        private final Activity activity;
        private int animationOpenEnter;
        private int animationOpenExit;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCustomAnimations(int openEnter, int openExit, int closeEnter, int closeExit) {
            animationOpenEnter = openEnter;
            animationOpenExit = openExit;
            return this;
        }

        public Builder titleFont(String font) {
            return this;
        }

        public Builder urlFont(String font) {
            return this;
        }

        public Builder menuTextFont(String font) {
            return this;
        }

        public void show(String url) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            activity.overridePendingTransition(animationOpenEnter, animationOpenExit);
        }
    }
}
