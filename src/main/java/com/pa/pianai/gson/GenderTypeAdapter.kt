/*
 * Converts Gender for Gson: writing emits the enum's toString text; reading maps exactly "F" to
 * Female and any other string to Male.
 */
package com.pa.pianai.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.pa.pianai.model.enum_.Gender

class GenderTypeAdapter : TypeAdapter<Gender>() {
    override fun write(out: JsonWriter, value: Gender) {
        out.value(value.toString())
    }

    override fun read(`in`: JsonReader): Gender {
        return if (`in`.nextString() == "F") Gender.Female else Gender.Male
    }

}
