/*
 * Compares a game folder on disk with a file list read from the app's assets and turns the
 * findings into a one-line log and a longer report. check loads the list once, resolves each
 * listed path case-insensitively under the chosen root, and records missing files, wrong sizes and
 * absent voice files in a Result. logLine, report, wrongExecutable and anotherVersion only read
 * that Result, so check must run first.
 */
package com.quanedex.android

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Checks the user's game folder against the file list shipped in the app's assets.
 */
object GameFiles {

    /**
     * Relative to the game root; wrongExecutable matches problem paths against it exactly, and the
     * resolver joins it to the root without case matching.
     */
    const val EXE = "Cyberpunk2077.app/Contents/MacOS/Cyberpunk2077"

    /** Cached file list from game_files.tsv, loaded once. */
    private var entries: List<Entry>? = null

    /**
     * The first successful call caches the parsed list for the process; a failure to open the
     * asset propagates to check, which turns it into a noList result.
     */
    private fun load(ctx: Context): List<Entry> {
        entries?.let { return it }
        val list = ctx.assets.open("game_files.tsv").bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val c = line.split(*charArrayOf())
                    // Rows with fewer than four columns are dropped; the second column enables the
                    // size check only when it is exactly "size", and an unparsable size becomes
                    // -1.
                    if (c.size < 4) null
                    else Entry(c[0], c[1] == "size", c[2].toLongOrNull() ?: -1L, c[3])
                }
                .toList()
        }
        entries = list
        return list
    }

    private class Entry(
        val group: String,
        val sizeCheck: Boolean,
        val size: Long,
        val path: String,
    )

    /**
     * expected is the listed size, or 0 for the placeholder built for a voice folder with no files
     * at all.
     */
    class Problem(
        val path: String,
        val expected: Long,
        val actual: Long,      // -1 = missing
    ) {
        val missing get() = actual < 0
    }

    /**
     * Absent voice files only fill voicesAbsent and never make ok false; checkedBytes sums only
     * positive listed sizes.
     */
    class Result(
        val root: String,
        val problems: List<Problem>,
        val voicesAbsent: List<String>,
        val ep1Installed: Boolean,
        val checkedFiles: Int,
        val checkedBytes: Long,
        val noList: Boolean = false,
    ) {
        val ok get() = problems.isEmpty()
        val missingCount get() = problems.count { it.missing }
        val wrongSizeCount get() = problems.count { !it.missing }
    }

    /**
     * Never throws for a missing list; it returns an empty Result with noList set instead.
     */
    fun check(ctx: Context, root: File): Result {
        val list = try {
            load(ctx)
        } catch (e: Exception) {
            return Result(root.absolutePath, emptyList(), emptyList(), false, 0, 0, noList = true)
        }
        val resolver = CaseResolver(root)
        // Phantom Liberty counts as installed only if the resolved ep1 path is a directory.
        val ep1Installed = resolver.resolve("archive/mac/ep1").isDirectory

        val problems = ArrayList<Problem>()
        val voicesAbsent = ArrayList<String>()
        val voiceListed = HashMap<String, Int>()
        val voicePresent = HashMap<String, Int>()
        var files = 0
        var bytes = 0L

        for (e in list) {
            if (e.group == "" && !ep1Installed) continue

            val folder = e.path.substringBeforeLast('/')
            if (e.group == "voice" && folder.endsWith("") && !ep1Installed) continue

            val f = resolver.resolve(e.path)
            // A directory or anything else that is not a regular file counts as missing (-1).
            val actual = if (f.isFile) f.length() else -1L
            // Every entry that reaches here is counted, voice files included, whether present or
            // not.
            files++
            bytes += if (e.size > 0) e.size else 0

            if (e.group == "voice") {
                voiceListed[folder] = (voiceListed[folder] ?: 0) + 1
                // An absent voice file is recorded but not treated as a problem, and it skips the
                // size check below.
                if (actual < 0) { voicesAbsent.add(e.path); continue }
                voicePresent[folder] = (voicePresent[folder] ?: 0) + 1
            }
            // Non-voice files that are absent are always problems; a size mismatch matters only
            // when the row asked for it, e.g. listed 100, found 90, size check on gives
            // Problem(path, 100, 90).
            if (actual < 0 || (e.sizeCheck && actual != e.size)) {
                problems.add(Problem(e.path, e.size, actual))
            }
        }

        // A folder of voices with none of its languages = all its listed files absent.
        for ((folder, n) in voiceListed) {
            // Example: a folder with 3 listed voice files, none present, yields one placeholder
            // problem that counts as missing, and its 3 paths leave voicesAbsent; checkedFiles
            // still includes all 3.
            if ((voicePresent[folder] ?: 0) == 0 && n > 0) {
                problems.add(Problem("$folder/lang_*_voice.archive", 0, -1))
                voicesAbsent.removeAll { it.startsWith("$folder/") }
            }
        }

        return Result(root.absolutePath, problems, voicesAbsent, ep1Installed, files, bytes)
    }

    /** True when the executable is present but has an unexpected size. */
    fun wrongExecutable(r: Result): Boolean =
        r.problems.any { !it.missing && it.path == EXE }

    /** The executable differs while no file is missing. */
    fun anotherVersion(r: Result): Boolean =
        wrongExecutable(r) && r.missingCount == 0

    /** One-line summary of the check. */
    fun logLine(r: Result): String = if (r.noList)
        "no file list in the APK, nothing checked"
    else
        "${r.checkedFiles} files (${gib(r.checkedBytes)}${r.root}: " +
            (if (r.ok) "all present with the expected sizes"
             else "${r.missingCount} missing, ${r.wrongSizeCount} wrong size") +
            ", Phantom Liberty " + (if (r.ep1Installed) "checked" else "not installed (archive/mac/ep1 missing)") +
            if (r.voicesAbsent.isEmpty()) "" else ", ${r.voicesAbsent.size} voice packs not installed"

    private fun gib(b: Long) = String.format(Locale.US, "", b / 1e9)

    /**
     * Picks the divisor by magnitude: 2_500_000 takes the 1e6 branch and 999 is printed as the
     * bare number.
     */
    private fun size(b: Long): String {
        return if (b >= 1_000_000_000) gib(b)
                else if (b >= 1_000_000) String.format(Locale.US, "", b / 1e6)
                else if (b >= 1000) String.format(Locale.US, "", b / 1000.0)
                else "$b"
    }

    /** Full report for the label. */
    fun report(r: Result): String = buildString {
        appendLine(tr("Game folder: ${r.root}", "Папка игры: ${r.root}"))
        if (r.noList) {
            append(tr("The list of game files is missing from the app: nothing was checked.",
                "Списка файлов игры нет в приложении — ничего не проверено."))
            // Returning here skips every later section, since nothing was compared.
            return@buildString
        }
        appendLine(tr("Checked ${r.checkedFiles} files (${gib(r.checkedBytes)}).",
            "Проверено файлов: ${r.checkedFiles} (${gib(r.checkedBytes)})."))
        if (wrongExecutable(r)) {
            appendLine()
            appendLine(tr("The game's executable has another size than the supported build. QuaneDex runs Cyberpunk 2077 2.5.0 for Mac (GOG); another version or a damaged copy does not start.",
                "Исполняемый файл игры другого размера, чем у поддерживаемой сборки. QuaneDex запускает Cyberpunk 2077 2.5.0 для Mac (GOG); другая версия или повреждённая копия не запустится."))
        }

        // Missing files are grouped by parent folder; a path with no slash falls under the empty
        // key, shown as ".".
        val missing = r.problems.filter { it.missing }
        if (missing.isNotEmpty()) {
            appendLine()
            appendLine(tr("MISSING (${missing.size}):", "НЕ ХВАТАЕТ (${missing.size}):"))
            // Grouped by folder.
            missing.groupBy { it.path.substringBeforeLast('/', "") }.forEach { (dir, items) ->
                appendLine("  ${dir.ifEmpty { "." }}/")
                items.forEach { p ->
                    val name = p.path.substringAfterLast('/')
                    // The voice placeholder gets its own note; other entries show their expected
                    // size only when it is positive.
                    val note = if (name == "lang_*_voice.archive")
                        tr("  (no voice-over language at all)",
                           "  (нет ни одного языка озвучки)")
                    else if (p.expected > 0) "  (${size(p.expected)})" else ""
                    appendLine("    $name$note")
                }
            }
        }

        val damaged = r.problems.filter { !it.missing }
        if (damaged.isNotEmpty()) {
            appendLine()
            appendLine(tr("WRONG SIZE - copied incompletely or another version (${damaged.size}):",
                "НЕВЕРНЫЙ РАЗМЕР — скопирован не до конца или другая версия (${damaged.size}):"))
            for (p in damaged) {
                // When the scaled sizes look the same, e.g. two sizes that both round to one
                // value, the raw byte counts are shown instead so the difference stays visible.
                val (a, e) = size(p.actual).let { x -> if (x != size(p.expected)) x to size(p.expected)
                    else tr("${p.actual}", "${p.actual}") to tr("${p.expected}", "${p.expected}") }
                appendLine(tr("  ${p.path}$a, must be $e",
                    "  ${p.path}\n    сейчас $a, должно быть $e"))
            }
        }

        // The recopy advice appears whenever there is any problem, missing or wrong size.
        if (!r.ok) {
            appendLine()
            appendLine(tr("Copy the game folder again, completely: the paths above are inside the game folder (the one with Cyberpunk2077.app), e.g. ${r.root}/archive/mac/content/*.archive.",
                "Скопируйте папку игры заново и целиком: пути выше — внутри папки игры (той, где Cyberpunk2077.app), например ${r.root}/archive/mac/content/*.archive."))
        }
        if (!r.ep1Installed) {
            appendLine()
            appendLine(tr("Phantom Liberty (archive/mac/ep1) is not installed: the base game starts without it.",
                "Phantom Liberty (archive/mac/ep1) не установлен — базовая игра запустится без него."))
        }
        if (r.voicesAbsent.isNotEmpty()) {
            appendLine()
            appendLine(tr("Voice-over packs not installed (not needed unless that language is chosen):",
                "Не установлены пакеты озвучки (не нужны, если этот язык не выбран):"))
            for (p in r.voicesAbsent) appendLine("  $p")
        }
    }

    /**
     * Resolves relative paths case-insensitively; paths under Cyberpunk2077.app/ are taken as they are.
     */
    private class CaseResolver(private val root: File) {
        /**
         * Directory listings cached by path, so each folder is listed at most once per resolver;
         * check builds a fresh resolver per call.
         */
        private val listings = HashMap<String, Array<String>>()

        /**
         * Walks one path component at a time; when a component has no match in any case, the path
         * is returned as given under root, and check then finds no file there.
         */
        fun resolve(rel: String): File {
            if (rel.startsWith("Cyberpunk2077.app/")) return File(root, rel)
            var cur = root
            for (part in rel.split(*charArrayOf())) {
                val exact = File(cur, part)
                if (exact.exists()) { cur = exact; continue }   // fast path: exact case
                // A null listing, from a non-directory or a read error, becomes empty, so the
                // lookup falls through to the not-found return.
                val names = listings.getOrPut(cur.path) { cur.list() ?: emptyArray() }
                val match = names.firstOrNull { it.equals(part, ignoreCase = true) }
                    ?: return File(root, rel)                    // not found: report as missing
                cur = File(cur, match)
            }
            // The result carries the on-disk spelling of every component that was matched without
            // regard to case.
            return cur
        }
    }
}
