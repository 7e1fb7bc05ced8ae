package com.example.aiapp

import android.content.Context
import android.os.BatteryManager

/**
 * Battery readings over a benchmark run, from the platform's battery service: [sample] takes one
 * reading of the current draw and the charge, [finish] gives the report line.
 */
class BatterySampler(context: Context) {
    private val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
    private val startCharge = chargeMicroAh()
    private val draws = mutableListOf<Int>()

    /** One reading of the instantaneous current, in microamperes; unavailable readings are skipped. */
    fun sample() {
        val now = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: return
        if (now != 0 && now != Int.MIN_VALUE) draws += now
    }

    /** The report line: average current over the samples and the charge used, where known. */
    fun finish(): String {
        if (draws.isEmpty()) return "  battery: unavailable (${if (battery == null) "no battery service" else "no current readings"})"
        val averageMa = draws.map { kotlin.math.abs(it.toLong()) }.average() / 1000.0
        val used = startCharge?.let { start -> chargeMicroAh()?.let { (start - it) / 1000.0 } }
        return "  battery: average %.1fmA over %d samples".format(averageMa, draws.size) +
            (used?.let { ", %.1fmAh used".format(it) } ?: "")
    }

    private fun chargeMicroAh(): Long? =
        battery?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?.takeIf { it > 0 && it != Long.MIN_VALUE }
}
