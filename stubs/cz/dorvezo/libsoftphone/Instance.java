// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
// A plain stand-in: it holds the accounts, contacts and calls it is given and tells listeners; no SIP.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;

public final class Instance {
    private static final Log LOG = new Log(Instance.class);

    private Instance() {
    }

    public static final class Registration {
        private static final Map<String, AccountXml> sAccounts = new LinkedHashMap<>();
        private static String sDefaultAccountId;

        /** Adds or replaces the account under its id; the first one saved becomes the default. */
        public static void saveAccount(AccountXml account) {
            sAccounts.put(account.getId(), account);
            if (sDefaultAccountId == null) {
                sDefaultAccountId = account.getId();
            }
        }

        public static AccountXml getAccount(String id) {
            return sAccounts.get(id);
        }

        public static String getDefaultAccountId() {
            return sDefaultAccountId;
        }

        public static AccountXml getDefaultAccount() {
            return getAccount(sDefaultAccountId);
        }
    }

    public static final class Contacts {
        private static final Map<List<String>, Json.Dict> sContacts = new HashMap<>();

        public static void add(ContactId contactId, Json.Dict contact) {
            sContacts.put(Arrays.asList(contactId.source, contactId.id), contact);
        }

        /** The contact's data, or null when unknown. */
        public static Json.Dict get(ContactId contactId) {
            return sContacts.get(Arrays.asList(contactId.source, contactId.id));
        }
    }

    public static final class Network {
        /** The application whose ConnectivityManager is followed. */
        private static Context sWatched;
        private static cz.dorvezo.libsoftphone.network.Network sLast;

        /** The kind of the active network, from ConnectivityManager. */
        @NonNull
        public static cz.dorvezo.libsoftphone.network.Network get() {
            final ConnectivityManager manager = AndroidUtil.getApplicationContext().getSystemService(ConnectivityManager.class);
            final android.net.Network active = manager.getActiveNetwork();
            final NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
            if (capabilities == null) {
                return cz.dorvezo.libsoftphone.network.Network.None;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return cz.dorvezo.libsoftphone.network.Network.Wifi;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return cz.dorvezo.libsoftphone.network.Network.Mobile;
            }
            return cz.dorvezo.libsoftphone.network.Network.Other;
        }

        /** Recomputes the network and tells the OnNetworkChangeDetected listeners if it changed. Main thread. */
        private static void onChanged() {
            final cz.dorvezo.libsoftphone.network.Network network = get();
            if (network == sLast) {
                return;
            }
            sLast = network;
            for (Listeners.OnNetworkChangeDetected listener : Events.of(Listeners.OnNetworkChangeDetected.class)) {
                listener.onNetworkChangeDetected(network);
            }
        }

        /** Follows the default network of the current application; callbacks arrive off the main thread. */
        private static void watch() {
            final Context context = AndroidUtil.getApplicationContext();
            if (context == sWatched) {
                return;
            }
            sWatched = context;
            sLast = get();
            context.getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onCapabilitiesChanged(@NonNull android.net.Network network, @NonNull NetworkCapabilities capabilities) {
                            AndroidUtil.handler.post(Network::onChanged);
                        }

                        @Override
                        public void onLost(@NonNull android.net.Network network) {
                            AndroidUtil.handler.post(Network::onChanged);
                        }
                    });
        }
    }

    public static final class Calls {
        private static final Map<CallEvent, Call.State> sCalls = new LinkedHashMap<>();

        /** Places a call: records how it is dialled and adds it. */
        public static void call(CallEvent event, String accountId, String dialAction) {
            LOG.info("Calling " + event.getRemoteNumber() + " from account " + accountId + " via " + dialAction);
            event.accountId = accountId;
            event.dialAction = dialAction;
            add(event);
        }

        public static void add(CallEvent event) {
            setState(event, Call.State.Trying);
        }

        /** Sets the call's state and tells the OnCallStateChanged listeners; a terminated call leaves the list. */
        public static void setState(CallEvent event, Call.State state) {
            if (state == Call.State.Terminated) {
                sCalls.remove(event);
            } else {
                sCalls.put(event, state);
            }
            for (Listeners.OnCallStateChanged listener : Events.of(Listeners.OnCallStateChanged.class)) {
                listener.onCallStateChanged(event, state);
            }
        }

        public static void terminateAll() {
            for (CallEvent event : new ArrayList<>(sCalls.keySet())) {
                setState(event, Call.State.Terminated);
            }
        }

        /** The most recently added call that has not ended, or null. */
        public static CallEvent getCurrent() {
            CallEvent current = null;
            for (CallEvent event : sCalls.keySet()) {
                current = event;
            }
            return current;
        }
    }

    public static final class Events {
        private static final List<Object> sListeners = new CopyOnWriteArrayList<>();

        /** Registers an object for the Listeners.* interfaces it implements. */
        public static void register(Object listener) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
            if (listener instanceof Listeners.OnNetworkChangeDetected) {
                Network.watch();
            }
        }

        public static void unregister(Object listener) {
            sListeners.remove(listener);
        }

        private static <T> List<T> of(Class<T> type) {
            final List<T> result = new ArrayList<>();
            for (Object listener : sListeners) {
                if (type.isInstance(listener)) {
                    result.add(type.cast(listener));
                }
            }
            return result;
        }
    }
}
