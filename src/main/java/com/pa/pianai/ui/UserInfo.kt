package com.pa.pianai.ui

import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.enum_.Salary

/**
 * Form state for registration (RegisterActivityUI._userInfo); the fields start at the first state of
 * the screen (male selected, age 20, height 170) until the user changes them.
 */
internal class UserInfo  {
    var avatar: String? = null
    var name: String? = ""
    var gender: Gender = Gender.Male
    var age: Int = 20
    var residence: String? = ""
    var occupation: String? = ""
    var salary: Salary? = null
    var height: Int = 170
}
