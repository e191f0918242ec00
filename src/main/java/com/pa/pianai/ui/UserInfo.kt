package com.pa.pianai.ui

import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.enum_.Salary

/**
 * Form state for registration; the non-null fields start at these defaults until the user changes
 * them.
 */
internal class UserInfo  {
    var avatar: String? = null
    var name: String? = null
    var gender: Gender = Gender.Male
    var age: Int = 20
    var residence: String? = null
    var occupation: String? = null
    var salary: Salary = Salary.Lv2
    var height: Int = 165
}
