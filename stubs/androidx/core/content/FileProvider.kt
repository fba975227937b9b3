// Stand-in for androidx.core's FileProvider (androidx.core is not served): getUriForFile turns a
// file under the app's cache folder, the root res/xml/file_paths.xml exposes, into a content URI of
// the given authority and refuses any other file; openFile serves such a URI's file back read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile.toRelativeString(context.cacheDir.canonicalFile)
            require(!path.startsWith("..")) { "Failed to find configured root that contains $file" }
            return Uri.Builder().scheme("content").authority(authority).appendPath("cache")
                .appendEncodedPath(path).build()
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val cache = context!!.cacheDir.canonicalFile
        val file = File(cache, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (uri.pathSegments.firstOrNull() != "cache" || !file.startsWith(cache) || !file.isFile) {
            throw FileNotFoundException("Failed to find configured root that contains $uri")
        }
        // The mode is ignored and the file always opens read-only, unlike androidx, which opens it
        // in the requested mode.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * This gives null, as getType does, where androidx answers with a display-name and size cursor
     * and a MIME type.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
