/*
 * Captures the generic type List<Area> so Gson can deserialize into it.
 */
package com.pa.pianai.ui

import com.google.gson.reflect.TypeToken
import com.pa.pianai.model.bean.Area

class ResidenceAreaListToken : TypeToken<List<Area>>()
