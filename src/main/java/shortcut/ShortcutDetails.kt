/*
 * A mutable holder of the parts a launcher shortcut needs; QueuedRunnable reads them to build each
 * ShortcutInfo.
 */
package shortcut

import android.content.Context
import android.content.Intent
import androidx.core.graphics.drawable.IconCompat

/** What a launcher shortcut is built of. */
class ShortcutDetails {
    /**
     * Must be set before QueuedRunnable reads it, since it is lateinit.
     */
    lateinit var context: Context
    var id: String? = null
    var icon: IconCompat? = null
    var shortLabel: CharSequence? = null
    var longLabel: CharSequence? = null
    var intents: Array<Intent>? = null
}
