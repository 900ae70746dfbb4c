package ai.bellalin.rendering

import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun `the resources the SDK names are packed with it`() {
        val context = RuntimeEnvironment.getApplication()
        assertNotNull(ContextCompat.getDrawable(context, R.drawable.bg_video_controller))
        assertNotNull(ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_off_24))
        assertNotNull(ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_up_24))
        assertEquals("bellalinSdk_adDummyViewId", context.resources.getResourceEntryName(R.id.bellalinSdk_adDummyViewId))
    }
}
