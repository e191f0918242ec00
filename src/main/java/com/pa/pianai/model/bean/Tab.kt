/*
 * Describes a tab by its tag, icon pair, text and a Class<T>.
 */
package com.pa.pianai.model.bean

data class Tab<T>(val tag:String,val ico:Pair<Int,Int>,val text:String,val clazz:Class<T>)
