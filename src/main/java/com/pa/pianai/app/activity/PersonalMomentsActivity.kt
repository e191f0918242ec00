package com.pa.pianai.app.activity

// 个人动态界面
class PersonalMomentsActivity : BaseActivity()
