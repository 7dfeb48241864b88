// Stand-in for android.support.v4.app.NotificationCompat (support-compat): builds with the platform android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationCompat {
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public static class Builder {
        private final Context context;
        private final String channelId;
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
            // This Notification.Builder constructor needs API 26, whereas the library's builder
            // also runs on older releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setTicker(CharSequence tickerText) { builder.setTicker(tickerText); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setDeleteIntent(PendingIntent intent) { builder.setDeleteIntent(intent); return this; }

        public Builder setGroupSummary(boolean isGroupSummary) { builder.setGroupSummary(isGroupSummary); return this; }

        public Builder setWhen(long when) { builder.setWhen(when); return this; }

        public Builder setVisibility(int visibility) { builder.setVisibility(visibility); return this; }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) { builder.setVibrate(pattern); return this; }

        @SuppressWarnings("deprecation")
        public Builder setContent(RemoteViews views) { builder.setContent(views); return this; }

        public Builder setStyle(Style style) { builder.setStyle(style == null ? null : style.style); return this; }

        /** Builds the notification; on Android 8+ its channel is created first when nobody has made it yet. */
        public Notification build() {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The library never creates channels; here a missing channel is made with its id as
            // its name and with default importance.
            if (channelId != null && manager != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }
            return builder.build();
        }
    }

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

        public BigTextStyle bigText(CharSequence text) {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            ((Notification.BigTextStyle) style).setBigContentTitle(title);
            return this;
        }
    }
}
