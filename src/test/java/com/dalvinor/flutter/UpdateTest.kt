/*
 * Tests the update channel's APK install and download methods against Robolectric's package
 * manager and a local HTTP server. The installed app gets signer "aa", and apk() registers how the
 * system would read a file in cache/updates. installApk must accept only files there that name
 * this package and share its key or rotate from it, and only then start the installer. Downloads
 * push progress under the caller's token, keep a single file and then go through the same install
 * checks.
 */
package com.dalvinor.flutter

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Dart
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val dart = Dart()
    private val app = dart.activity
    private val pm = shadowOf(app.packageManager)
    private val dir = File(app.cacheDir, "updates").apply { mkdirs() }
    private val pkg = app.packageName

    /**
     * Gives the installed package the signer that update files are checked against.
     */
    init {
        pm.getInternalMutablePackageInfo(pkg).signingInfo = signing("aa")
    }

    /** One signer, the last of [history]; an earlier entry is a rotated-away key. */
    private fun signing(vararg history: String) = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(Signature(history.last())))
        shadowOf(it).setPastSigningCertificates(history.map(::Signature).toTypedArray())
    }

    /** A package file in cache/updates that the system reads as [name], signed by [certs]. */
    private fun apk(file: File, name: String = pkg, vararg certs: String = arrayOf("aa")) = file.also {
        it.parentFile!!.mkdirs(); if (!it.exists()) it.writeText("apk")
        pm.setPackageArchiveInfo(it.absolutePath, PackageInfo().apply { packageName = name; signingInfo = signing(*certs) })
    }

    private fun install(file: File) = dart.update("installApk", mapOf("filePath" to file.path)).toString()

    private fun assertInstaller(file: File) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://$pkg.fileprovider/cache/updates/${file.name}", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Binds to a free local port. An empty body answers 404 with no body. Any other body answers
     * 200 and declares 300000 bytes, so a shorter body ends the transfer early. runCatching drops
     * write errors if the client goes away.
     */
    private fun serve(vararg bodies: Pair<String, ByteArray>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        for ((path, body) in bodies) createContext(path) { ex ->
            runCatching { ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else 300_000L); ex.responseBody.write(body); ex.close() }
        }
        start()
    }

    @Test
    fun installApkRefusesFilesItCannotTrust() {
        pm.setCanRequestPackageInstalls(true)
        // The folder name starts with "updates" but lies outside that folder. Like the ../ path
        // and the missing file, it is refused as missing_file.
        val outside = apk(File(app.cacheDir, "updates-old/a.apk"))
        assertEquals("error missing_file", install(outside))
        assertEquals("error missing_file", install(File(dir, "../updates-old/a.apk")))
        assertEquals("error missing_file", install(File(dir, "none.apk")))
        // A foreign package name, a different signer and a file with no registered archive info
        // all fail as package_invalid.
        assertEquals("error package_invalid", install(apk(File(dir, "b.apk"), name = "other.app")))
        assertEquals("error package_invalid", install(apk(File(dir, "c.apk"), certs = arrayOf("bb"))))
        assertEquals("error package_invalid", install(File(dir, "d.apk").apply { writeText("x") }))
        // No refusal starts any activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun installApkOpensTheInstaller() {
        pm.setCanRequestPackageInstalls(true)
        val file = apk(File(dir, "a.apk"), pkg, "aa", "cc") // signed with a key rotated from ours
        assertEquals("success {opened=true, message=正在打开系统安装器，请完成更新安装。}", install(file))
        assertInstaller(file)
    }

    @Test
    fun withoutTheGrantOnResumeInstallsOnceAllowed() {
        pm.setCanRequestPackageInstalls(false) // a static the shadow does not reset
        val file = apk(File(dir, "a.apk"))
        // Without the grant, the call still answers opened true but sends the user to the
        // unknown-sources settings for this package.
        assertTrue(install(file).startsWith("success {opened=true"))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:$pkg", settings.dataString)
        // Resuming before the grant starts nothing. After the grant, the pending install opens
        // once and is then cleared.
        dart.controller.pause().resume()
        assertNull(shadowOf(app).nextStartedActivity)
        pm.setCanRequestPackageInstalls(true)
        dart.controller.pause().resume()
        assertInstaller(file)
        dart.controller.pause().resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun downloadPushesProgressKeepsOneFileAndInstalls() {
        pm.setCanRequestPackageInstalls(true)
        // An earlier update file, which must be gone once the download completes.
        val old = File(dir, "dalvinor-update-1.apk").apply { writeText("old") }
        val server = serve("/a.apk" to ByteArray(300_000))
        val reply = dart.update("downloadAndInstallApk", mapOf("url" to "http://127.0.0.1:${server.address.port}/a.apk", "token" to "t"))
        // The old file goes once the download is whole; then the system can read the new one.
        repeat(1000) { if (old.exists()) Thread.sleep(10) }
        // The wait above gives up after 1000 × 10 ms. After it, only the downloaded file may
        // remain, at full length.
        val file = dir.listFiles()!!.single()
        assertEquals(300_000L, file.length())
        // Registers the downloaded file as a valid archive so the install check can pass.
        apk(file)
        dart.await(reply)
        server.stop(0)
        assertEquals("success {opened=true, message=安装包已下载，请在系统安装页确认安装}", reply.toString())
        val progress = dart.pushed().map { (channel, method, args) ->
            assertEquals("dalvinor/update updateDownloadProgress t", "$channel $method ${(args as Map<*, *>)["token"]}")
            args["progress"] as Double
        }
        // Progress arrives more than twice, never decreases and ends at 1.0.
        assertTrue(progress.size > 2 && progress.sorted() == progress && progress.last() == 1.0)
        assertInstaller(file)
    }

    @Test
    fun failedDownloadLeavesNoFileAndAnswersNotOpened() {
        val server = serve("/missing" to ByteArray(0), "/broken" to ByteArray(10))
        val url = "http://127.0.0.1:${server.address.port}"
        for (path in listOf("/missing", "/broken")) {
            // A 404 and a short body both answer opened false.
            val reply = dart.await(dart.update("downloadAndInstallApk", mapOf("url" to url + path, "token" to "t")))
            assertEquals("success {opened=false, message=更新包下载失败，请稍后重试。}", reply.toString())
        }
        server.stop(0)
        // No partial file is kept from either failure.
        assertEquals(0, dir.list()!!.size)
        assertEquals("success false", dart.update("downloadAndInstallApk", mapOf("url" to " ")).toString())
    }
}
