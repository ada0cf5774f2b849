/*
 * Holds an installation key, an optional signed identity and an optional push token, checked at
 * construction. It serializes them into the form string that GarmeFen passes to the chat screen as
 * an intent extra. newInstallationKey produces a key that meets the constructor's check.
 */
package io.garmefen.mobile;

import android.net.Uri;
import android.util.Base64;

import java.security.SecureRandom;

/** Native session identity handed to the chat screen. */
public final class MobileSession {
    public final String installationKey;
    private final String identityToken;
    private final String pushToken;

    public MobileSession(String installationKey, String signedIdentity, String fcmToken) {
        // The key needs 43 to 128 Base64url characters; 32 random bytes encode to exactly 43
        // unpadded characters.
        if (installationKey == null || !installationKey.matches("[A-Za-z0-9_-]{43,128}")) {
            throw new IllegalArgumentException("Invalid installation key");
        }
        this.installationKey = installationKey;
        // Null becomes empty, so form never emits the text "null".
        this.identityToken = signedIdentity == null ? "" : signedIdentity;
        this.pushToken = fcmToken == null ? "" : fcmToken;
    }

    /** Return a new 32-byte installation key encoded as unpadded Base64url. */
    public static String newInstallationKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    String form(String caseId) {
        // The installation key is left unencoded because its validated alphabet is already
        // URL-safe; the other values are percent-encoded, and a null caseId becomes empty.
        return "platform=android&installationKey=" + installationKey
                + "&identityToken=" + Uri.encode(identityToken)
                + "&token=" + Uri.encode(pushToken)
                + "&caseId=" + Uri.encode(caseId == null ? "" : caseId);
    }
}
