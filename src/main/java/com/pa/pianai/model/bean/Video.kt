/*
 * Describes a video by thumb, url and a nullable integer duration.
 */
package com.pa.pianai.model.bean

data class Video(val thumb:String,val url:String,val duration:Int?)
