/*
 * Gson type token that keeps the generic List<Area> type at runtime.
 */
package com.pa.pianai.ui

import com.google.gson.reflect.TypeToken
import com.pa.pianai.model.bean.Area

class ResidenceAreaListType: TypeToken<List<Area>>()
