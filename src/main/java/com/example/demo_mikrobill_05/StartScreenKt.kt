@file:JvmName("StartScreenKt")

package com.example.demo_mikrobill_05

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.ValueCallback

import java.text.SimpleDateFormat
import java.util.Date

const val url_1 = "https://demo.provider.example/"
const val url_2 = "https://demo.provider.example//kassa"
const val time_end = "2023.06.29 23:59"

var secretClick: String = "0"

fun convertLongToTime(time: Long): String {
    val date = Date(time)
    @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("yyyy.MM.dd HH:mm")
    return format.format(date)
}

fun convertDateToLong(date: String): Long {
    @SuppressLint("SimpleDateFormat") val df = SimpleDateFormat("yyyy.MM.dd HH:mm")
    return df.parse(date)!!.time
}

// используется для загрузки файлов на старых версиях Android
var mUploadMessage: ValueCallback<Uri>? = null
const val FILECHOOSER_RESULTCODE = 1


// используется для загрузки файлов
var uploadMessage: ValueCallback<Array<Uri>>? = null
const val REQUEST_SELECT_FILE = 100
