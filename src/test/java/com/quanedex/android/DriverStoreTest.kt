/*
 * Installs driver packages from zip files written to the cache folder and checks the install id,
 * the listing, the lookup and deletion. Refused packages must leave the store's root folder empty.
 * Each zip carries a meta.json that names the library, plus an ELF header from elf(), which is
 * enough for the architecture check.
 */
package com.quanedex.android

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DriverStoreTest : GameHarness() {
    /** A 64-bit ELF header for the machine [machine] (183 = AArch64, 62 = x86-64). */
    private fun elf(machine: Int) = ByteArray(64).apply {
        // Bytes 0 to 3 are the ELF magic, byte 4 = 2 marks a 64-bit file and byte 5 = 1
        // little-endian, so e_machine is stored low byte first at 18 and 19.
        this[0] = 0x7F; this[1] = 'E'.code.toByte(); this[2] = 'L'.code.toByte(); this[3] = 'F'.code.toByte()
        this[4] = 2; this[5] = 1; this[18] = machine.toByte(); this[19] = (machine shr 8).toByte()
    }

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): Uri {
        val f = File(app.cacheDir, name)
        // Each pair becomes one entry at its path exactly as given, so a "../" path can be written
        // into the archive.
        ZipOutputStream(f.outputStream()).use { z ->
            for ((path, data) in entries) { z.putNextEntry(ZipEntry(path)); z.write(data); z.closeEntry() }
        }
        return Uri.fromFile(f)
    }

    private val meta = """{"name": "Turnip 24.1", "libraryName": "libvulkan_freedreno.so", "vendor": "Mesa"}""".toByteArray()

    @Test
    fun aDriverPackageInstallsAndIsListedFoundAndDeleted() {
        val uri = zip("turnip.zip", "meta.json" to meta, "libvulkan_freedreno.so" to elf(183))
        val d = DriverStore.install(app, uri, "turnip.zip")
        // The id is the name from meta.json with its space turned into an underscore.
        assertEquals("Turnip_24.1", d.id)
        assertTrue(d.isMesa)
        assertEquals(listOf("Turnip 24.1"), DriverStore.list(app).map { it.name })
        assertEquals("libvulkan_freedreno.so", DriverStore.find(app, "Turnip_24.1")!!.libraryName)
        // Installing the same package a second time gets the suffix _2 instead of replacing the
        // first, so one driver is still listed after the delete.
        assertEquals("Turnip_24.1_2", DriverStore.install(app, uri, "turnip.zip").id)
        assertTrue(DriverStore.delete(app, "Turnip_24.1"))
        assertNull(DriverStore.find(app, "Turnip_24.1"))
        assertEquals(1, DriverStore.list(app).size)
    }

    @Test
    fun packagesWithoutTheLibraryOfAnotherArchitectureOrEscapingTheFolderAreRefused() {
        val bad = listOf(
            zip("nolib.zip", "meta.json" to meta) to "the package has no libvulkan_freedreno.so (named in meta.json)",
            zip("x86.zip", "meta.json" to meta, "libvulkan_freedreno.so" to elf(62)) to
                "libvulkan_freedreno.so: architecture 62, AArch64 needed",
            zip("escape.zip", "meta.json" to meta, "../evil.so" to elf(183)) to "invalid path in the archive: ../evil.so",
        )
        for ((uri, message) in bad) {
            val e = assertThrows(IOException::class.java) { DriverStore.install(app, uri, "pkg.zip") }
            assertEquals(message, e.message)
        }
        // No partial folder is left behind after any of the three refusals.
        assertEquals(emptyList<String>(), DriverStore.root(app).list()!!.toList())
        assertTrue(DriverStore.list(app).isEmpty())
    }
}
