/*
 * Renders the test screen from one state snapshot and one device profile. The profile scales
 * fonts, padding, content width and gauge size. The state supplies speed, progress, stage,
 * metrics, the server list and the selection. The server picker's visibility is local to the
 * composable. Choosing an entry reports its index through onSelect, and the start button calls
 * onStart, so all test logic stays outside. Gauge draws the live speed as a share of the profile's
 * gauge maximum, and format prints NaN metrics as a dash.
 */
package vip.avyra.speedtest.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import vip.avyra.speedtest.R
import vip.avyra.speedtest.config.AvyraDeviceProfile
import vip.avyra.speedtest.config.AvyraFocusMode
import vip.avyra.speedtest.data.SpeedtestStage
import vip.avyra.speedtest.data.SpeedtestUiState

@Composable
fun SpeedtestScreen(state: SpeedtestUiState, profile: AvyraDeviceProfile, onSelect: (Int) -> Unit, onStart: () -> Unit) {
    // Dialog visibility is kept out of SpeedtestUiState, so the view model never sees it.
    var picking by remember { mutableStateOf(false) }
    // Remembered so the same requester is attached to the start button and later asked for focus.
    val startFocus = remember { FocusRequester() }
    val density = LocalDensity.current
    // Multiplying fontScale by the profile's scale resizes every sp text below while leaving dp
    // sizes alone. For example, a system scale of 1.0 times a profile scale of 1.3 draws 16 sp
    // text at 20.8 sp.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * profile.fontScale)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(profile.primaryPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content width while the outer column keeps it centred on wide screens.
            Column(
                Modifier.widthIn(max = profile.contentMaxWidth),
                verticalArrangement = Arrangement.spacedBy(profile.controlGap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(painterResource(R.drawable.avyra_logo), null, Modifier.size(profile.logoSize))
                // A speed above gaugeMaxMbps gives a fraction above 1, which Gauge clamps to a
                // full arc.
                Gauge(state.speedMbps / profile.gaugeMaxMbps, Modifier.size(profile.gaugeWidth, profile.gaugeHeight))
                Text("%.1f Mbps".format(state.speedMbps), style = MaterialTheme.typography.headlineMedium)
                LinearProgressIndicator(progress = { state.progress }, Modifier.widthIn(max = profile.gaugeWidth).fillMaxWidth())
                Text(SpeedtestStrings.stage(state.stage), style = MaterialTheme.typography.titleMedium)
                Text(state.message)
                Text("Ping: ${format(state.metrics.pingMs)} ms")
                Text("${SpeedtestStrings.download}: ${format(state.metrics.downloadMbps)} Mbps")
                Text("${SpeedtestStrings.upload}: ${format(state.metrics.uploadMbps)} Mbps")
                // With no selected server, the loading text shows only during LoadingServers;
                // otherwise a dash shows.
                val serverName = state.selectedServer?.displayName
                    ?: if (state.stage == SpeedtestStage.LoadingServers) SpeedtestStrings.loading else "-"
                Text("${SpeedtestStrings.server}: $serverName")
                TextButton(onClick = { picking = true }) { Text(SpeedtestStrings.changeServer) }
                // The button is disabled only while a test runs. With no server chosen it stays
                // enabled, so the view model can answer with a prompt.
                Button(onClick = onStart, enabled = !state.isRunning, modifier = Modifier.focusRequester(startFocus)) {
                    // Color.Unspecified keeps the drawable's own colours instead of tinting them.
                    Icon(painterResource(R.drawable.speedtest_icon), null, tint = Color.Unspecified)
                    Text(if (state.isRunning) SpeedtestStrings.measuring else SpeedtestStrings.startTest)
                }
                Text("${SpeedtestStrings.publicIp}: ${state.publicIp}")
                Text("${SpeedtestStrings.profile}: ${profile.mode}")
            }
        }
    }
    // On D-pad devices, focus starts on the start button. LaunchedEffect(Unit) runs this once,
    // when the screen enters composition.
    if (profile.focusMode == AvyraFocusMode.Dpad) LaunchedEffect(Unit) { startFocus.requestFocus() }
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text(SpeedtestStrings.selectServerTitle) },
            text = {
                Column {
                    // Each entry passes its position in state.servers, which select stores as
                    // selectedIndex.
                    state.servers.forEachIndexed { index, server ->
                        TextButton(onClick = { onSelect(index); picking = false }) { Text(server.displayName) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking = false }) { Text(SpeedtestStrings.close) } },
        )
    }
}

/** A half-circle arc filled to the fraction of the gauge maximum. */
@Composable
private fun Gauge(fraction: Double, modifier: Modifier) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val fill = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        // The stroke is a tenth of the canvas's smaller side.
        val stroke = size.minDimension / 10
        // A top half-circle is limited by the width or by twice the height. One stroke is
        // subtracted so the line stays inside. For example, a 300x150 canvas gives a stroke of 15
        // and a diameter of 285.
        val diameter = minOf(size.width, size.height * 2) - stroke
        // Centres the arc horizontally and insets it half a stroke from the top.
        val topLeft = Offset((size.width - diameter) / 2, stroke / 2)
        val arc = Size(diameter, diameter)
        // Both arcs start at 180 degrees, the 9 o'clock point, and sweep clockwise over the top.
        // The track takes the full 180 degrees and the fill takes its share.
        drawArc(track, 180f, 180f, false, topLeft, arc, style = Stroke(stroke))
        drawArc(fill, 180f, 180f * fraction.coerceIn(0.0, 1.0).toFloat(), false, topLeft, arc, style = Stroke(stroke))
    }
}

private fun format(value: Double) = if (value.isNaN()) "-" else "%.1f".format(value)
