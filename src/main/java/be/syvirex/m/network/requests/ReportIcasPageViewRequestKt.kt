/*
 * Turns page-view parameters into a JSON string. An external value, when set, is sent alone in
 * place of the location, view, action and feature fields.
 */
@file:JvmName("ReportIcasPageViewRequestKt")

package be.syvirex.m.network.requests

import be.syvirex.m.util.IcasAnalytics

import org.json.JSONObject

internal fun IcasAnalytics.PageViewParams.toRequestBody(): String {
    with(JSONObject()) {
        if (external != IcasAnalytics.VALUE_NOT_SET) {
            put("external", external)
        } else {
            put("location", location)
            put("view", view)
            put("action", action)
            put("feature", feature)
        }

        return toString()
    }
}
