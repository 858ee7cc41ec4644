/*
 * Wires a dynamic proxy in as the remote end of a real InCallAdapter, so calls made by add() send
 * the app's requests to the proxy. The proxy records each request and moves the matching
 * Robolectric call to its next state. Every call must come from add(), since the proxy finds calls
 * by id in the map that add() fills.
 */
package com.veldanor.history;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.InCallAdapter;

import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Telecom for the tests: it hands calls to the in-call service as Telecom does and carries out
 * what the app asks of a call (answer, reject, disconnect, hold, DTMF) on Robolectric's Call
 * objects, recording each request. Its calls can be held.
 */
final class FakeTelecom {

    /**
     * One entry per adapter request: the method name, a space, then the second argument when there
     * are two or more, or the first when there is only one. A request given only the id call-0
     * records its name followed by " call-0".
     */
    final List<String> requests = new ArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final SimInCallService service;
    private final Object adapter;

    FakeTelecom(SimInCallService service) {
        this.service = service;
        Class<?> remote = ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.android.internal.telecom.IInCallAdapter");
        Object binder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{remote}, (proxy, method, args) -> {
            requests.add(method.getName() + (args == null ? "" : " " + args[args.length > 1 ? 1 : 0]));
            // The first argument is taken as the call id only when it is a String.
            Call call = args != null && args[0] instanceof String ? calls.get(args[0]) : null;
            switch (method.getName()) {
                case "answerCall":
                case "unholdCall":
                    state(call, Call.STATE_ACTIVE);
                    break;
                case "holdCall":
                    state(call, Call.STATE_HOLDING);
                    break;
                case "rejectCall":
                case "disconnectCall":
                    state(call, Call.STATE_DISCONNECTED);
                    // Once disconnected, the call is removed from the service, as Telecom does.
                    service.onCallRemoved(call);
                    break;
                default:
                    break;
            }
            return null;
        });
        // Every call shares this adapter, so all their requests reach the proxy above.
        adapter = ReflectionHelpers.callConstructor(InCallAdapter.class, ReflectionHelpers.ClassParameter.from(remote, binder));
    }

    /** A call from or to the number, in the state, handed to the service. */
    Call add(String number, int state) {
        // Ids come from the map size, and entries are never removed, so the first call is call-0,
        // the next call-1, and ids stay unique.
        String id = "call-" + calls.size();
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ReflectionHelpers.ClassParameter.from(android.telecom.Phone.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, id),
                ReflectionHelpers.ClassParameter.from(InCallAdapter.class, adapter),
                ReflectionHelpers.ClassParameter.from(String.class, service.getPackageName()),
                ReflectionHelpers.ClassParameter.from(int.class, 34));
        calls.put(id, call);
        // Details and state are set before the service sees the call, so the app reads them on
        // arrival.
        shadowOf(call).setDetails(details(number, state));
        shadowOf(call).setState(state);
        service.onCallAdded(call);
        return call;
    }

    private static Call.Details details(String number, int state) {
        // A connect time is set only for an active call; any other state gets 0.
        Call.Details details = CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:" + number)).setState(state)
                .setConnectTimeMillis(state == Call.STATE_ACTIVE ? System.currentTimeMillis() : 0).build();
        // Every call advertises hold capability, so the app offers hold on it.
        ReflectionHelpers.setField(details, "mCallCapabilities", Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD);
        return details;
    }

    void state(Call call, int state) {
        // The number is recovered from the tel handle: the scheme-specific part of "tel:N" is N.
        String number = call.getDetails().getHandle().getSchemeSpecificPart();
        shadowOf(call).setDetails(details(number, state));
        shadowOf(call).setState(state);
        // Details and state are replaced before the callbacks fire, so listeners read the new
        // state. Leaving the active state resets the connect time to 0.
        shadowOf(call).triggerStateChanged(state);
    }
}
