package com.dratavia.module.basic

import com.google.gson.m

data class CommonBean

(val from: String, var action: String? = null, var data: m? = null)
