/*
 * Reads a game's saved settings profile and turns its key assignments into a GameKeymap of
 * controller-style BindingKey entries. loadBindings first checks the executable name. It then
 * looks for profile files under systemRegistry and the executable's directory, keeping every
 * lookup inside those canonical roots, and tries the files newest first. Each file is read with a
 * size cap, decoded by its byte-order mark and handed to parseBindings. parseBindings groups regex
 * matches into entries per concept and index, then picks one Binding per key through toBinding and
 * keycodeToBinding.
 */
package aura.obfuscated

import com.winlator.inputcontrols.Binding
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Path

object BindingProfileLoader {
    /**
     * 524288; caps both the file length in bytes and the parsed text length in characters.
     */
    const val MAX_SIZE = 512 * 1024
    /**
     * Added to a scan code before comparing it with the low byte of a keyboard binding's keycode
     * id, so scan code 57 matches low byte 65.
     */
    private const val KEYCODE_OFFSET = 8
    /**
     * Each match is one field line of a concept/index pair: group 1 is the concept, 2 the index
     * (1–3 digits), 3 the field name and 4 the value (up to 5 digits, optionally negative); the
     * match must start a line or follow whitespace and end before whitespace or end of text.
     */
    private val BINDING_PATTERN = Regex(
        """(?m)(?:^|\s)GstKeyBinding\.infantry\.(Concept[A-Za-z0-9]+)\.(\d{1,3})\.(axis|button|negate|type)[ \t]+(-?\d{1,5})(?=\s|$)"""
    )

    /**
     * Collects the fields of one concept/index pair; a repeated field line overwrites the earlier
     * value.
     */
    private data class Entry(
        val concept: String,
        val index: Int,
        val fields: MutableMap<String, Int> = linkedMapOf(),
    )

    fun loadBindings(
        executable: File,
        wineRoot: File,
        systemRegistry: File,
    ): GameKeymap {
        // Only one executable name, compared case-insensitively, is handled; anything else is
        // UNSUPPORTED before any file access.
        if (!executable.name.equals("bf3.exe", ignoreCase = true)) {
            return GameKeymap(BindingLoadState.UNSUPPORTED)
        }

        // Any exception while canonicalizing or probing the candidate paths ends the load as
        // READ_ERROR.
        val roots = try {
            val canonicalWineRoot = wineRoot.canonicalFile.toPath()
            // The executable's directory is the second allowed root; an executable with no parent
            // gives NOT_FOUND.
            val driveRoot = executable.parentFile?.canonicalFile
                ?: return GameKeymap(BindingLoadState.NOT_FOUND)
            val allowedRoots = listOf(canonicalWineRoot, driveRoot.toPath())
            // Four candidate locations, two under systemRegistry and two under the executable's
            // directory; missing segments yield null, then non-files, paths outside the roots and
            // duplicate canonical paths are dropped, and the rest are sorted newest modification
            // time first.
            listOf(
                resolveNestedPath(
                    allowedRoots,
                    systemRegistry,
                    "Documents",
                    "Battlefield 3",
                    "settings",
                    "PROF_SAVE_profile",
                ),
                resolveNestedPath(
                    allowedRoots,
                    systemRegistry,
                    "My Documents",
                    "Battlefield 3",
                    "settings",
                    "PROF_SAVE_profile",
                ),
                resolveNestedPath(
                    allowedRoots,
                    driveRoot,
                    "settings",
                    "PROF_SAVE_profile",
                ),
                resolveNestedPath(
                    allowedRoots,
                    driveRoot,
                    "PROF_SAVE_profile",
                ),
            )
                .filterNotNull()
                .filter { it.isFile && isWithinRoots(allowedRoots, it) }
                .distinctBy { it.canonicalPath }
                .sortedWith(
                    Comparator { first, second ->
                        second.lastModified().compareTo(first.lastModified())
                    }
                )
        } catch (_: Exception) {
            return GameKeymap(BindingLoadState.READ_ERROR)
        }

        if (roots.isEmpty()) {
            return GameKeymap(BindingLoadState.NOT_FOUND)
        }

        // Separates "every readable file had no bindings" (NO_BINDINGS) from "some file could not
        // be read" (READ_ERROR).
        var sawReadError = false
        roots.forEach { file ->
            val bytes = try {
                // Empty or oversized files fail the check and are skipped; reading MAX_SIZE + 1
                // bytes and checking again also rejects a file that grew after length() was taken.
                check(file.length() in 1..MAX_SIZE.toLong())
                FileInputStream(file).use { stream ->
                    stream.readNBytes(MAX_SIZE + 1)
                }.also { check(it.size <= MAX_SIZE) }
            } catch (_: Exception) {
                sawReadError = true
                // Skips only this file and moves on to the next older candidate.
                return@forEach
            }

            val bindings = try {
                parseBindings(
                    when {
                        // FF FE selects UTF-16LE and FE FF selects UTF-16BE; these charsets keep
                        // the mark as U+FEFF, which removePrefix then strips, as it also does for
                        // a UTF-8 mark.
                        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> {
                            String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")
                        }

                        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> {
                            String(bytes, Charsets.UTF_16BE).removePrefix("\uFEFF")
                        }

                        else -> {
                            String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
                        }
                    }
                )
            } catch (_: Exception) {
                // A parse failure ends the whole load instead of trying the next file.
                return GameKeymap(BindingLoadState.READ_ERROR)
            }

            // The first file giving at least one binding wins; an empty result falls through to
            // the next file.
            if (bindings.isNotEmpty()) {
                return GameKeymap(
                    status = BindingLoadState.LOADED,
                    bindings = bindings,
                )
            }
        }

        return GameKeymap(
            if (sawReadError) {
                BindingLoadState.READ_ERROR
            } else {
                BindingLoadState.NO_BINDINGS
            }
        )
    }

    /**
     * Text longer than MAX_SIZE characters or containing a NUL character yields an empty map.
     */
    fun parseBindings(text: String): Map<BindingKey, Binding> {
        if (text.length > MAX_SIZE || text.indexOf('\u0000') >= 0) {
            return emptyMap()
        }
        // Keyed by (concept, index) in first-seen order, so the lines "ConceptJump.0.button 57"
        // and "ConceptJump.0.type 0" fill the same Entry.
        val entries = linkedMapOf<Pair<String, Int>, Entry>()
        BINDING_PATTERN.findAll(text).forEach { match ->
            val axis = match.groupValues[3]
            val concept = match.groupValues[1]
            val index = match.groupValues[2].toInt()
            // At most five digits and a sign, so the conversion cannot overflow Int.
            val value = match.groupValues[4].toInt(10)
            entries.getOrPut(concept to index) {
                Entry(concept, index)
            }.fields[axis] = value
        }

        val bindings = linkedMapOf<BindingKey, Binding>()

        // Tries the concepts in order; for each one it keeps entries whose negate field equals the
        // given value (any entry when null), sorts them by type ascending with a missing type last
        // and then by index, and converts them with toBinding, dropping nulls.
        fun assignBinding(
            key: BindingKey,
            concepts: Array<String>,
            negate: Int? = null,
        ) {
            var selected: Binding? = null
            var selectedUnsupported = false

            for (concept in concepts) {
                val candidates = entries.values
                    .filter { it.concept == concept }
                    .filter { entry ->
                        negate == null || entry.fields["negate"] == negate
                    }
                    .sortedWith(
                        compareBy<Entry> { entry ->
                            entry.fields["type"] ?: Int.MAX_VALUE
                        }.thenBy { it.index }
                    )
                    .mapNotNull(::toBinding)
                    .toMutableList()
                    .apply {
                        // Remembers across all tried concepts that some entry was explicitly
                        // unbound.
                        if (!selectedUnsupported && contains(Binding.NONE)) {
                            selectedUnsupported = true
                        }
                    }
                // The first real binding of a concept ends the search; otherwise the next fallback
                // concept is tried.
                val binding = candidates.firstOrNull { it != Binding.NONE }
                if (binding != null) {
                    selected = binding
                    break
                }
            }

            // A real binding is stored; failing that, NONE is stored if any candidate was
            // explicitly unbound; otherwise the key is left out of the map.
            if (selected != null) {
                bindings[key] = selected
            } else if (
                selectedUnsupported
            ) {
                bindings[key] = Binding.NONE
            }
        }

        // Each movement concept is split by negate: for ConceptMoveFB, 0 gives up and 1 gives
        // down; for ConceptMoveLR, 1 gives left and 0 gives right.
        assignBinding(BindingKey.LEFT_UP, arrayOf("ConceptMoveFB"), 0)
        assignBinding(BindingKey.LEFT_DOWN, arrayOf("ConceptMoveFB"), 1)
        assignBinding(BindingKey.LEFT_LEFT, arrayOf("ConceptMoveLR"), 1)
        assignBinding(BindingKey.LEFT_RIGHT, arrayOf("ConceptMoveLR"), 0)
        assignBinding(BindingKey.A, arrayOf("ConceptJump"))
        // Later array elements are fallbacks, used only when earlier concepts give no real
        // binding.
        assignBinding(BindingKey.B, arrayOf("ConceptCrouch", "ConceptCrouchOnHold"))
        assignBinding(BindingKey.X, arrayOf("ConceptReload"))
        assignBinding(BindingKey.Y, arrayOf("ConceptInteract"))
        assignBinding(BindingKey.L1, arrayOf("ConceptThrowGrenade", "ConceptSelectInventoryItem5"))
        assignBinding(BindingKey.R1, arrayOf("ConceptMeleeAttack"))
        assignBinding(BindingKey.L2, arrayOf("ConceptZoom"))
        assignBinding(BindingKey.R2, arrayOf("ConceptFire"))
        assignBinding(BindingKey.L3, arrayOf("ConceptSprint"))
        assignBinding(BindingKey.R3, arrayOf("ConceptProne"))
        assignBinding(BindingKey.START, arrayOf("ConceptMenu"))
        assignBinding(BindingKey.UP, arrayOf("ConceptSelectInventoryItem1"))
        assignBinding(BindingKey.RIGHT, arrayOf("ConceptSelectInventoryItem2"))
        assignBinding(BindingKey.DOWN, arrayOf("ConceptSelectInventoryItem3"))
        assignBinding(BindingKey.LEFT, arrayOf("ConceptSelectInventoryItem4"))
        return bindings
    }

    /**
     * Walks the parts one segment at a time with case-insensitive matching; once a segment is
     * missing, the result stays null.
     */
    private fun resolveNestedPath(
        allowedRoots: List<Path>,
        root: File,
        vararg parts: String,
    ): File? {
        var current: File? = root
        parts.forEach { part ->
            current = current?.let { findChildIgnoreCase(allowedRoots, it, part) }
        }
        return current
    }

    private fun findChildIgnoreCase(
        allowedRoots: List<Path>,
        parent: File,
        name: String,
    ): File? {
        // Parents outside the roots or not directories are refused.
        if (!isWithinRoots(allowedRoots, parent) || !parent.isDirectory) {
            return null
        }
        // An exact-name child is tried first; if it exists but resolves outside the roots, null is
        // returned without scanning.
        File(parent, name).takeIf(File::exists)?.let {
            return it.takeIf { candidate -> isWithinRoots(allowedRoots, candidate) }
        }
        // Otherwise only the first 256 directory entries are scanned for a case-insensitive match,
        // which is checked against the roots again.
        return Files.newDirectoryStream(parent.toPath()).use { entries ->
            entries
                .asSequence()
                .take(256)
                .firstOrNull { entry ->
                    entry.fileName.toString().equals(name, ignoreCase = true)
                }
                ?.toFile()
        }
            ?.takeIf { isWithinRoots(allowedRoots, it) }
    }

    /**
     * Canonical resolution removes ".." and symlinks before the check, and Path.startsWith
     * compares whole name elements, so /a/bc is not inside /a/b.
     */
    private fun isWithinRoots(allowedRoots: List<Path>, file: File): Boolean {
        val target = file.canonicalFile.toPath()
        return allowedRoots.any { root -> target.startsWith(root) }
    }

    private fun toBinding(entry: Entry): Binding? {
        val fields = entry.fields
        // An entry missing any of the four fields gives null.
        if (!fields.keys.containsAll(listOf("axis", "button", "negate", "type"))) {
            return null
        }

        val button = fields.getValue("button")
        return when (fields["type"]) {
            // Type 0 is a keyboard code: button 255 gives NONE and any other value goes through
            // keycodeToBinding.
            0 -> if (button == 255) Binding.NONE else keycodeToBinding(button)
            1 -> {
                // Type 1 is accepted only with axis 0 or 24; buttons 0, 1 and 2 map to mouse
                // buttons, 8 to NONE and anything else to null.
                if (fields["axis"] != 0 && fields["axis"] != 24) {
                    return null
                }
                when (button) {
                    0 -> Binding.MOUSE_LEFT_BUTTON
                    1 -> Binding.MOUSE_RIGHT_BUTTON
                    2 -> Binding.MOUSE_MIDDLE_BUTTON
                    8 -> Binding.NONE
                    else -> null
                }
            }

            else -> null
        }
    }

    /**
     * Scan codes in the explicit table are resolved first, before the range lookup below.
     */
    fun keycodeToBinding(offset: Int): Binding? {
        val namedBinding = when (offset) {
            156 -> Binding.KEY_ENTER
            157 -> Binding.KEY_CTRL_R
            184 -> Binding.KEY_ALT_R
            199 -> Binding.KEY_HOME
            200 -> Binding.KEY_UP
            201 -> Binding.KEY_PG_UP
            203 -> Binding.KEY_LEFT
            205 -> Binding.KEY_RIGHT
            207 -> Binding.KEY_END
            208 -> Binding.KEY_DOWN
            209 -> Binding.KEY_PG_DOWN
            210 -> Binding.KEY_INSERT
            211 -> Binding.KEY_DEL
            else -> null
        }
        if (namedBinding != null) {
            return namedBinding
        }
        // Remaining scan codes map onto keyboard bindings by their low keycode byte
        if (offset in 1..83 || offset in 87..88) {
            // Returns the first matching binding in list order, or null if none has that low byte.
            return ControlBindings.keyboardBindings.firstOrNull {
                it.isKeyboard &&
                    it != Binding.NONE &&
                    (it.keycode.id and 0xff) == offset + KEYCODE_OFFSET
            }
        }
        // Unmapped codes give null, so toBinding's result is dropped by mapNotNull in
        // assignBinding.
        return null
    }
}
