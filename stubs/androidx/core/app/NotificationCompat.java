// Stand-in for AndroidX Core's NotificationCompat (not served here): the members this project calls,
// built on Android's own Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/** Builds notifications on Android's {@link Notification.Builder}. */
public class NotificationCompat {

    public static final int VISIBILITY_SECRET = Notification.VISIBILITY_SECRET;

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    /** A notification style: wraps Android's. */
    public abstract static class Style {

        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    public static class BigTextStyle extends Style {

        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            ((Notification.BigTextStyle) style).setBigContentTitle(title);
            return this;
        }
    }
}
