/*
 * Maps the integer account status codes delivered by the CounterPath SDK to named states, each
 * paired with the coarser ConnectionStatus the dialer reports. A static two-way map, filled once
 * from values() when the enum loads, serves lookups in both directions. Unknown codes and null
 * states fall back to Unregistered, whose code is 3.
 */
package com.ixravio.careaware.dialer.service.counterpath.handler;

import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

@SuppressWarnings("PMD.UselessParentheses") // Intentionally wrapping values for the sake of clarity.
enum AccountStatus {
    Registered(1, ConnectionStatus.CONNECTED),
    Failure(2, ConnectionStatus.DISCONNECTED),
    Unregistered(3, ConnectionStatus.DISCONNECTED),
    Registering(4, ConnectionStatus.CONNECTING),
    Unregistering(5, ConnectionStatus.DISCONNECTED),
    WaitingToRegister(6, ConnectionStatus.DISCONNECTED),
    Refreshing(7, ConnectionStatus.CONNECTED);

    /**
     * If two constants shared a code, the later one would replace the earlier in this map, and
     * get(int) could no longer return the earlier one.
     */
    private static final BiMap<Integer, AccountStatus> LOOKUP_MAP = HashBiMap.create();
    static {
        for(AccountStatus state : values()) {
            LOOKUP_MAP.put(state.status, state);
        }
    }

    private final int status;
    private final ConnectionStatus connectionStatus;

    private AccountStatus(int status, ConnectionStatus connectionStatus) {
        this.status = status;
        this.connectionStatus = connectionStatus;
    }

    public static int get(AccountStatus state) {
        BiMap<AccountStatus, Integer> inverse = LOOKUP_MAP.inverse();
        // The static block loads every constant, so the fallback to 3 (Unregistered's code) is
        // reached only for null.
        return ((state != null) && inverse.containsKey(state)) ? inverse.get(state) : 3;
    }

    public static AccountStatus get(int accountStatus) {
        AccountStatus state = LOOKUP_MAP.get(accountStatus);
        // For example, code 0 or 9 is not in the map, so it becomes Unregistered and reports
        // DISCONNECTED.
        return (state == null) ? Unregistered : state;
    }

    public int getStatus() {
        return status;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

}
