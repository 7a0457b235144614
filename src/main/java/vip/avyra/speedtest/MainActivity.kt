/*
 * Shows the speed-test screen and connects it to one view model. onCreate reads the screen size
 * and UI mode once and turns them into a device profile. That same profile sizes the Compose
 * layout and is passed to every test the start button launches. The view model's state flow drives
 * recomposition. Picking a server and pressing start call straight back into the view model.
 */
package vip.avyra.speedtest

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import vip.avyra.speedtest.config.AppConfig
import vip.avyra.speedtest.config.resolveAvyraDeviceProfile
import vip.avyra.speedtest.ui.SpeedtestScreen
import vip.avyra.speedtest.ui.SpeedtestViewModel

class MainActivity : ComponentActivity() {
    /** The API is AppConfig.BaseUrl unless the Intent extra or the system property names another. */
    private val viewModel: SpeedtestViewModel by viewModels {
        viewModelFactory {
            initializer {
                // The Intent extra is checked before the system property with the same key. A
                // launcher or test can therefore point a single activity at another API without
                // setting a process-wide value.
                SpeedtestViewModel(intent.getStringExtra(EXTRA_API_BASE_URL) ?: System.getProperty(EXTRA_API_BASE_URL) ?: AppConfig.BaseUrl)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val configuration = resources.configuration
        // uiMode packs the UI type and the night bits into one value. Masking keeps only the type
        // bits, so a TV in night mode still counts as a TV.
        val isTv = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        val profile = resolveAvyraDeviceProfile(configuration.screenWidthDp, configuration.screenHeightDp, isTv)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val state by viewModel.state.collectAsState()
                    // The start lambda passes the profile resolved above, so the test's settings
                    // follow the same screen class as the layout.
                    SpeedtestScreen(state, profile, viewModel::select) { viewModel.startTest(profile) }
                }
            }
        }
    }

    companion object {
        /**
         * One key is used both as the Intent extra name and as the system property name.
         */
        const val EXTRA_API_BASE_URL = "avyra.api_base_url"
    }
}
