/*
 * Turns the JSON answer for one programme into Person entries, in the order of the CAST array.
 */
package com.welderia.smartcenter.data.eyeq_api.responses

import com.welderia.smartcenter.domain.entities.Person
import org.json.JSONException
import org.json.JSONObject

/** Reads the cast from the answer to TVProgramFetch: {"CAST": [{"NAME", "CONTRIBUTION", "PICTURE_URL"}]}. */
class TVProgramFetchResp {
    fun parse(response: String): List<Person> = try {
        val cast = JSONObject(response).getJSONArray("CAST")
        (0 until cast.length()).map {
            val person = cast.getJSONObject(it)
            // NAME is required, while a missing CONTRIBUTION or PICTURE_URL becomes an empty
            // string.
            Person(person.getString("NAME"), person.optString("CONTRIBUTION"), person.optString("PICTURE_URL"))
        }
    } catch (e: JSONException) {
        // Any malformed answer, including one entry without NAME, gives an empty cast.
        emptyList()
    }
}
