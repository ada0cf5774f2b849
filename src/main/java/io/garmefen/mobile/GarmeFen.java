/*
 * Validates an HTTPS origin and public widget ID into a /mobile/chat/<id> URL, then starts
 * GarmeFenActivity with that URL as intent data. When a session is supplied, its form string is
 * attached as the "garmefen.form" extra. The launcher overloads add a round floating button to the
 * bottom-end corner of a FrameLayout. The URL is validated when the launcher is attached, so bad
 * input throws then rather than on tap. The open methods skip the button and launch right away.
 */
package io.garmefen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

/** Public entry points for the native Android SDK. */
public final class GarmeFen {
    /**
     * All members are static, so instances are never created.
     */
    private GarmeFen() {}

    /** Attach a native GarmeFen launcher to the parent container. */
    public static Button attachLauncher(
            Activity activity, FrameLayout container, Uri origin, String publicWidgetId) {
        return attachLauncher(activity, container, origin, publicWidgetId, null);
    }

    /** Attach a native GarmeFen launcher with native session handoff to the parent container. */
    public static Button attachLauncher(
            Activity activity, FrameLayout container, Uri origin, String publicWidgetId, MobileSession session) {
        Uri chatUrl = conversationUrl(origin, publicWidgetId);
        // The URL is built once, here, and the lambda captures it with the session; launcher taps
        // always pass a null case ID.
        return attachLauncher(activity, container, () -> launch(activity, chatUrl, session, null));
    }

    /** Attach a launcher with custom tap behavior. */
    public static Button attachLauncher(Activity activity, FrameLayout container, Runnable onTap) {
        Button launcher = new Button(activity);
        launcher.setText("✦");
        launcher.setContentDescription("GarmeFen 열기");
        launcher.setTextColor(Color.rgb(255, 112, 88));
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.WHITE);
        // Sizes are given in dp and scaled to pixels: at density 2.0 the stroke is 4 px, the
        // button 112 px square and the margin 40 px.
        float density = activity.getResources().getDisplayMetrics().density;
        background.setStroke(Math.round(2 * density), Color.rgb(255, 112, 88));
        launcher.setBackground(background);
        launcher.setPadding(0, 0, 0, 0);
        int size = Math.round(56 * density);
        int margin = Math.round(20 * density);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                size, size, Gravity.BOTTOM | Gravity.END);
        layout.setMarginEnd(margin);
        layout.bottomMargin = margin;
        // The callback runs on every click, with no debouncing.
        launcher.setOnClickListener(view -> onTap.run());
        container.addView(launcher, layout);
        return launcher;
    }

    /** Open the native chat. */
    public static void open(Activity activity, Uri origin, String publicWidgetId) {
        open(activity, origin, publicWidgetId, null, null);
    }

    /** Open the native chat with optional session handoff or case selection. */
    public static void open(
            Activity activity, Uri origin, String publicWidgetId, MobileSession session, String caseId) {
        launch(activity, conversationUrl(origin, publicWidgetId), session, caseId);
    }

    /**
     * Only a bare origin passes, with an empty path or "/". A path such as /app, a query, a
     * fragment or user info throws. The widget ID must be 1 to 96 letters, digits, colons,
     * underscores or hyphens.
     */
    static Uri conversationUrl(Uri origin, String publicWidgetId) {
        if (!"https".equals(origin.getScheme()) || origin.getHost() == null
                || origin.getUserInfo() != null || origin.getQuery() != null || origin.getFragment() != null
                || !(origin.getPath().isEmpty() || "/".equals(origin.getPath()))
                || publicWidgetId == null || !publicWidgetId.matches("[A-Za-z0-9:_-]{1,96}")) {
            throw new IllegalArgumentException("Expected an HTTPS origin and public widget ID");
        }
        // path() replaces the origin's empty or "/" path, while the scheme, host and port are
        // kept.
        return origin.buildUpon().path("/mobile/chat").appendPath(publicWidgetId).build();
    }

    private static void launch(Activity activity, Uri chatUrl, MobileSession session, String caseId) {
        Intent intent = new Intent(activity, GarmeFenActivity.class).setData(chatUrl);
        // Without a session no extra is added, and caseId is then unused.
        if (session != null) intent.putExtra("garmefen.form", session.form(caseId));
        activity.startActivity(intent);
    }
}
