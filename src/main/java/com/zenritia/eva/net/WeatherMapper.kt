package com.zenritia.eva.net

import org.json.JSONObject

// Day key -> forecast (weather code, high and low) from the "days" object.
internal object WeatherMapper : (JSONObject) -> Map<String, DayWeather> {
    override fun invoke(o: JSONObject): Map<String, DayWeather> {
        val d = o.getJSONObject("days")
        // Keeps the order returned by keys(), which org.json does not guarantee.
        return d.keys().asSequence().associateWith {
            val w = d.getJSONObject(it)
            // Absent fields read as 0, so a missing code reads the same as code 0.
            DayWeather(w.optInt("code"), w.optInt("hi"), w.optInt("lo"))
        }
    }
}
