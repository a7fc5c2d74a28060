// Stand-in for the JieLi OTA library's error (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.model.base

class BaseError(val message: String?)
