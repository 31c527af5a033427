/*
 * Holds one snapshot of a printer's status, mapped from snake_case keys by kotlinx.serialization,
 * with getters that classify the state string.
 */
package com.quararen.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes to that default; the remaining time and
 * layer counts stay null when absent, which keeps "unknown" apart from zero.
 */
@Serializable
data class PrinterState(
    @SerialName("printer_name") val printerName: String = "",
    @SerialName("print_state") val printState: String = "standby",
    @SerialName("nozzle_temp") val nozzleTemp: Double = 0.0,
    @SerialName("nozzle_target") val nozzleTarget: Double = 0.0,
    @SerialName("bed_temp") val bedTemp: Double = 0.0,
    @SerialName("bed_target") val bedTarget: Double = 0.0,
    val progress: Double = 0.0,
    @SerialName("print_duration") val printDuration: Double = 0.0,
    @SerialName("remain_time") val remainTime: Int? = null,
    @SerialName("curr_layer") val currLayer: Int? = null,
    @SerialName("total_layers") val totalLayers: Int? = null,
    val filename: String = "",
    val version: String = "",
    @SerialName("light_on") val lightOn: Boolean = false,
    @SerialName("light_brightness") val lightBrightness: Int = 80,
    @SerialName("camera_url") val cameraUrl: String = "",
    @SerialName("ams_slots") val amsSlots: List<AmsSlot> = emptyList(),
    @SerialName("filament_mode") val filamentMode: String = "toolhead",
) {
    /**
     * Exact, case-sensitive match, so "Printing" gives false.
     */
    val isPrinting: Boolean get() = printState == "printing"
    val isPaused: Boolean get() = printState == "paused"
    /**
     * True for "printing" or "paused"; the default "standby" and any other string are inactive.
     */
    val isActive: Boolean get() = isPrinting || isPaused
}
