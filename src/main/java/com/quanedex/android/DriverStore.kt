package com.quanedex.android

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Custom Vulkan drivers, one folder each under `drivers` in the app's files dir.
 * A package is an archive with `meta.json` (`name`, `libraryName`, description, ...).
 *
 * We take the ANDROID package from the archive (skipping the `linux/` branch). The
 * file stamp is `cyp_install.json` inside the driver folder.
 *
 * A driver folder holds a single `.so` Vulkan library (ICD); only 64-bit AArch64 ELF
 * libraries are accepted on install.
 */
object DriverStore {

    /** The driver id meaning "no custom driver". */
    const val SYSTEM_ID = ""

    data class Driver(
        val id: String,          // folder name = driver "identifier"
        val dir: File,
        val libraryName: String, // ICD .so file name in the folder
        val name: String,        // display name
        val description: String,
        val vendor: String,
        val author: String,
        val driverVersion: String,
        val minApi: Int,         // 0 when not given
        val sizeBytes: Long,
    ) {
        /** Mesa vs. proprietary (Qualcomm BLOB, ...). */
        val isMesa: Boolean
            get() = vendor.contains("mesa", ignoreCase = true)
                    || libraryName.contains("freedreno", ignoreCase = true)
                    || name.contains("turnip", ignoreCase = true)
    }

    private const val INSTALL_INFO = "cyp_install.json"

    fun root(ctx: Context): File {
        val r = File(ctx.filesDir, "drivers"); r.mkdirs(); return r
    }

    /**
     * Folders that have no readable stamp are dropped by read().
     */
    fun list(ctx: Context): List<Driver> =
        root(ctx).listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
            .orEmpty()
            .mapNotNull { read(it) }
            .sortedBy { it.name.lowercase() }

    /**
     * SYSTEM_ID never maps to a folder.
     */
    fun find(ctx: Context, id: String): Driver? =
        if (id.isEmpty()) null
        else File(root(ctx), id).takeIf { it.isDirectory }?.let { read(it) }

    /** Delete a driver. False for SYSTEM_ID, an id with '/' or one starting with '.'. */
    fun delete(ctx: Context, id: String): Boolean {
        // This refuses SYSTEM_ID, nested paths and hidden folders such as the temp ones.
        if (id.isEmpty() || "/" in id || id.startsWith(".")) return false
        return File(root(ctx), id).deleteRecursively()
    }

    private fun read(dir: File): Driver? {
        val infoFile = File(dir, INSTALL_INFO)
        // Without the stamp, a folder is not treated as a driver; a missing libraryName makes
        // read() return null.
        if (!infoFile.isFile) return null
        return runCatching {
            val info = JSONObject(infoFile.readText())
            Driver(
                id = dir.name,
                dir = dir,
                libraryName = info.getString("libraryName"),
                name = info.optString("name", dir.name),
                description = info.optString("description"),
                vendor = info.optString("vendor"),
                author = info.optString("author"),
                driverVersion = info.optString("driverVersion"),
                minApi = info.optInt("minApi", 0),
                sizeBytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() },
            )
        }.getOrNull()
    }

    /** Unpacks the package folder of the archive and installs it. Throws—with a message
     *  in the clear—if the archive is not a Vulkan package, and removes the temp folder. */
    fun install(ctx: Context, uri: Uri, displayName: String): Driver {
        // First look at the archive itself: the entries (except directories) + meta.json.
        val entries = ArrayList<String>()
        val metas = LinkedHashMap<String, String>()
        // A ZipInputStream reads forward only, so a first pass picks the package folder and a
        // second pass extracts it.
        openZip(ctx, uri).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                if (e.isDirectory) continue
                entries.add(e.name)
                if (e.name == "meta.json" || e.name.endsWith("/meta.json"))
                    metas[e.name] = zin.readBytes().toString(Charsets.UTF_8)
            }
        }
        if (entries.isEmpty()) throw IOException(tr(
            "the archive is empty or not a .zip", "архив пуст или это не .zip"))

        // The Android package: prefer the root meta.json, then one with "android" in its
        // path, then the shortest path; the linux/ branch is never taken.
        val notLinux = { n: String -> !n.startsWith("linux/") && "/linux/" !in n }
        // For example, "meta.json" ranks 0, "android/meta.json" ranks 1 and "pkg/meta.json" ranks
        // 2, with ties broken by shorter path.
        val metaPath = metas.keys.filter(notLinux)
            .sortedWith(compareBy({ if (it == "meta.json") 0 else if ("android" in it) 1 else 2 }, { it.length }))
            .firstOrNull()
        val meta = metaPath?.let { runCatching { JSONObject(metas[it]!!) }.getOrNull() }
        // "android/meta.json" gives the prefix "android/". The root meta.json gives "", and then
        // every entry is extracted, linux/ included.
        val prefix = if (metaPath != null) metaPath.removeSuffix("meta.json") else {
            // No meta.json: derive the prefix from the folder of the first .so with "vulkan" in its name.
            val so = entries.filter(notLinux).firstOrNull {
                it.endsWith(".so") && "vulkan" in it.substringAfterLast('/')
            } ?: throw IOException(tr(
                "no meta.json and no .so with \"vulkan\" in its name",
                "нет meta.json и нет .so с «vulkan» в имени"))
            if ('/' in so) so.substringBeforeLast('/') + "/" else ""
        }

        val baseName = meta?.optString("name")?.takeUnless { it.isBlank() }
            ?: displayName.removeSuffix(".zip")
        val id = uniqueId(ctx, sanitize(baseName))
        // The leading '.' hides this folder from list() and makes delete() refuse it.
        val tmp = File(root(ctx), ".tmp_$id")
        tmp.deleteRecursively()
        tmp.mkdirs()
        try {
            openZip(ctx, uri).use { zin ->
                val canonRoot = tmp.canonicalPath + File.separator
                while (true) {
                    val e = zin.nextEntry ?: break
                    if (e.isDirectory || !e.name.startsWith(prefix)) continue
                    val rel = e.name.removePrefix(prefix)
                    if (rel.isEmpty() || rel.startsWith("/")
                        || rel.split('/').any { it == ".." })
                        throw IOException(tr("invalid path in the archive: ${e.name}",
                            "недопустимый путь в архиве: ${e.name}"))
                    val out = File(tmp, rel)
                    // The resolved path must stay inside tmp, which also catches entries that
                    // resolve elsewhere even without a literal "..".
                    if (!out.canonicalPath.startsWith(canonRoot))
                        throw IOException(tr("invalid path: ${e.name}",
                            "недопустимый путь: ${e.name}"))
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { zin.copyTo(it) }
                }
            }
            // Without libraryName in meta, only the top level of tmp is searched.
            val lib = meta?.optString("libraryName")?.takeUnless { it.isBlank() }
                ?: tmp.listFiles()?.map { it.name }
                    ?.firstOrNull { it.endsWith(".so") && "vulkan" in it }
                ?: throw IOException(tr("driver library not found",
                    "не найден файл драйвера"))
            val libFile = File(tmp, lib)
            if (!libFile.isFile) throw IOException(tr(
                "the package has no $lib (named in meta.json)",
                "в пакете нет $lib (указан в meta.json)"))
            checkElf(libFile)

            val info = JSONObject().apply {
                put("libraryName", lib)
                put("name", baseName)
                put("description", meta?.optString("description") ?: "")
                put("vendor", meta?.optString("vendor") ?: "")
                put("author", meta?.optString("author") ?: "")
                put("driverVersion", meta?.optString("driverVersion") ?: "")
                put("minApi", meta?.optInt("minApi", 0) ?: 0)
                put("source", displayName)
                put("packageFolder", prefix)
            }
            File(tmp, INSTALL_INFO).writeText(info.toString(2))
            val dest = File(root(ctx), id)
            // uniqueId picked a name not yet in use, so the rename does not meet an existing
            // folder.
            if (!tmp.renameTo(dest)) throw IOException(tr(
                "could not move it to ${dest.absolutePath}",
                "не удалось переместить в ${dest.absolutePath}"))
            // Re-reading returns the same record that list() will later show.
            return read(dest) ?: throw IOException(tr(
                "could not read the installed driver", "не удалось прочитать установленный драйвер"))
        } catch (e: Throwable) {
            tmp.deleteRecursively()
            throw e
        }
    }

    private fun openZip(ctx: Context, uri: Uri): ZipInputStream {
        val stream = ctx.contentResolver.openInputStream(uri)
            ?: throw IOException(tr("could not open the file", "не удалось открыть файл"))
        return ZipInputStream(stream)
    }

    private const val EM_AARCH64 = 183

    /** Accepts only 64-bit ARM64 (AArch64) ELF libraries. */
    private fun checkElf(f: File) {
        // 20 bytes cover the 16-byte ELF ident, e_type and e_machine.
        val h = ByteArray(20)
        f.inputStream().use {
            if (it.read(h) != h.size) throw IOException(tr("${f.name}: file too small",
                "${f.name}: файл слишком мал"))
        }
        if (h[0] != 0x7F.toByte() || h[1] != 'E'.code.toByte()
            || h[2] != 'L'.code.toByte() || h[3] != 'F'.code.toByte())
            throw IOException(tr("${f.name}: not an ELF library",
                "${f.name}: не ELF-библиотека"))
        // The ident byte at offset 4 is the ELF class, and 2 means 64-bit.
        if (h[4] != 2.toByte()) throw IOException(tr("${f.name}: not a 64-bit library",
            "${f.name}: не 64-битная библиотека"))
        // e_machine is the 16-bit field at offsets 18–19, read little-endian: bytes B7 00 give
        // 183.
        val machine = (h[18].toInt() and 0xFF) or ((h[19].toInt() and 0xFF) shl 8)
        if (machine != EM_AARCH64) throw IOException(tr(
            "${f.name}: architecture $machine, AArch64 needed",
            "${f.name}: архитектура $machine, нужна AArch64"))
    }

    /**
     * "My Driver v1!" becomes "My_Driver_v1". Trimming '.' keeps the id from looking hidden, and a
     * name that is left empty becomes "driver".
     */
    private fun sanitize(s: String): String =
        s.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_', '.').take(48).ifEmpty { "driver" }

    private fun uniqueId(ctx: Context, base: String): String {
        var id = base
        var n = 2
        // The tries run "x", then "x_2", "x_3", and so on.
        while (File(root(ctx), id).exists()) id = "${base}_$n".also { n++ }
        return id
    }
}
