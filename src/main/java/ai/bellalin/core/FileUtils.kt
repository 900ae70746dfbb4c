/*
 * Locates the SDK's folder inside the app's private files folder.
 */
package ai.bellalin.core

import android.content.Context
import java.io.File

object FileUtils {
    private const val SDK_DIRECTORY = "bellalin"

    /**
     * The SDK's own folder under the app's files folder. It is not created here.
     */
    fun getDirectory(context: Context): File {
        return File(context.filesDir, SDK_DIRECTORY)
    }
}
