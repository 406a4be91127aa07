// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.support;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;

/**
 * Engine notifications; an object registered with Instance.Events gets those whose interface it implements.
 */
public interface Listeners {
    interface OnNetworkChangeDetected {
        void onNetworkChangeDetected(@NonNull Network network);
    }

    interface OnCallStateChanged {
        void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state);
    }
}
