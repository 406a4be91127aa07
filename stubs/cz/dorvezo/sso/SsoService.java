// Stands in for the maker's SSO sign-in service, which can't be had: each request is answered a
// little later on the main thread with a new random token that is valid for one hour.
package cz.dorvezo.sso;

import java.util.UUID;

import cz.dorvezo.ali.AndroidUtil;

public final class SsoService {
    public interface Callback {
        void onToken(String token, long expiresAtMillis);
    }

    private static final long ANSWER_DELAY_MS = 100;
    private static final long VALIDITY_MS = 60 * 60 * 1000;

    private SsoService() {
    }

    public static void requestToken(Callback callback) {
        AndroidUtil.handler.postDelayed(() -> callback.onToken(UUID.randomUUID().toString(),
                System.currentTimeMillis() + VALIDITY_MS), ANSWER_DELAY_MS);
    }
}
