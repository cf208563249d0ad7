package ru.renrivio.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Отдаёт фото из кэша приложения (папка photos/) по content:// URI.
 *
 * Старые файлы чистим при выделении нового.
 */
class PhotoProvider : ContentProvider() {

    companion object {
        /** Создаёт пустой файл под новый снимок и возвращает его URI. */
        fun newPhoto(context: Context): Uri {
            // mkdirs runs on every call, so the folder exists before it is listed and the new file
            // is created in it.
            val dir = File(context.cacheDir, "photos").apply { mkdirs() }
            // Снимки не копятся: старше суток — долой.
            dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }
                ?.forEach(File::delete)
            // The name is photo-<current millis>.jpg. The URI carries only this name, and file()
            // joins it back onto photos/.
            val file = File(dir, "photo-${System.currentTimeMillis()}.jpg").apply { createNewFile() }
            // The authority is the package name plus ".photos", so it must match the one this
            // provider is registered under.
            return Uri.parse("content://${context.packageName}.photos/${file.name}")
        }
    }

    /**
     * Файл по URI. Файл должен лежать прямо в photos/: сверяем канонический путь его родителя с этой папкой,
     * иначе SecurityException.
     */
    private fun file(uri: Uri): File {
        val dir = File(context!!.cacheDir, "photos")
        // A URI with no path segment cannot name a file, so it is rejected the same way as one
        // outside the folder.
        val file = File(dir, uri.lastPathSegment ?: throw SecurityException())
        if (file.parentFile?.canonicalPath != dir.canonicalPath) throw SecurityException()
        return file
    }

    override fun onCreate(): Boolean = true
    /**
     * Every URI reports image/jpeg, whether or not its file exists.
     */
    override fun getType(uri: Uri): String = "image/jpeg"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Returns one row with the file name and its current length in bytes. Projection, selection
     * and sort order are ignored.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val file = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
