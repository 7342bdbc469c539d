/*
 * Events across a sign-in session's life: creation, code or approval acceptance, logon sent and
 * accepted, saving, connection loss or close, the app going to background or foreground,
 * reconnects, request retries, watchdog timeouts and an inactive transport.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SessionEvent {
    SESSION_CREATED,
    CODE_ACCEPTED,
    APPROVAL_RECEIVED,
    CLIENT_LOGON_SENT,
    CLIENT_LOGON_ACCEPTED,
    SESSION_SAVED,
    CONNECTION_LOST,
    CONNECTION_CLOSED,
    APP_BACKGROUNDED,
    APP_FOREGROUNDED,
    RECONNECTING,
    RECONNECTED,
    REQUEST_RETRY,
    WATCHDOG_TIMEOUT,
    TRANSPORT_INACTIVE;

    public static final EnumEntries<SessionEvent> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SessionEvent> getEntries() {
        return entries;
    }
}
