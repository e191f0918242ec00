/*
 * Converts Salary for Gson as its ordinal, reading by indexing Salary.values(), so JSON 0 is the
 * first declared constant and out-of-range numbers throw.
 */
package com.pa.pianai.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.pa.pianai.model.enum_.Salary

class SalaryTypeAdapter : TypeAdapter<Salary>() {
    override fun write(out: JsonWriter, value: Salary) {
        out.value(value.ordinal)
    }

    override fun read(`in`: JsonReader): Salary {
        return Salary.values()[`in`.nextInt()]
    }
}
