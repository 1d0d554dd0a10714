package blue.stan.taken

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun screensStart() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById(R.id.state))
        assertNotNull(Robolectric.buildActivity(QuickAddActivity::class.java).setup().get().findViewById(R.id.input))
    }
}
