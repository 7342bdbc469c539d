/*
 * Lists the archive failures that can be reported, and ties each one to an Android string resource
 * for its message. getEntries returns a Kotlin EnumEntries view that is built once.
 */
package aura.obfuscated;

import dev.aura.console.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ArchiveError {
    MISSING_VOLUME(R.string.aura_archive_missing_volume),
    INVALID_VOLUMES(R.string.aura_archive_invalid_volumes),
    SOURCE_NOT_SEEKABLE(R.string.aura_archive_local_storage),
    SOURCE_CHANGED(R.string.aura_archive_source_changed),
    SOURCE_UNREADABLE(R.string.aura_archive_unreadable),
    CORRUPT(R.string.aura_archive_corrupt),
    UNSUPPORTED(R.string.aura_archive_unsupported),
    UNSAFE_PATH(R.string.aura_archive_unsafe_path),
    TOO_MANY_FILES(R.string.aura_archive_too_many_files),
    MEMORY_LIMIT(R.string.aura_archive_memory_limit),
    DISK_SPACE(R.string.aura_local_not_enough_space),
    DISK_WRITE(R.string.aura_archive_write_failed),
    NO_GAME(R.string.aura_archive_no_game);

    /**
     * Built once from values() when the class loads, so every getEntries call returns the same
     * list.
     */
    private static final EnumEntries<ArchiveError> ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Set once for each constant from its constructor argument. Callers resolve it through Android
     * resources to get the display text. DISK_SPACE reuses a string that is not specific to
     * archives.
     */
    public final int messageRes;

    ArchiveError(int messageRes) {
        this.messageRes = messageRes;
    }

    @NotNull
    public static EnumEntries<ArchiveError> getEntries() {
        return ENTRIES;
    }

    public final int getMessageRes() {
        return messageRes;
    }
}
