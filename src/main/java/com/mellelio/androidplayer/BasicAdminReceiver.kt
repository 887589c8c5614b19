package com.mellelio.androidplayer

import android.app.admin.DeviceAdminReceiver

/** The device admin that WebBridge.requestReboot names to DevicePolicyManager.reboot. */
class BasicAdminReceiver: DeviceAdminReceiver()
