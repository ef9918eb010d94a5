package com.zero.legalcast.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Reads and writes of the state holders that SettingsScreen hands to its sections.

internal fun messageValue(message: MutableState<String>): String = message.value

/**
 * Writing a MutableState recomposes every section that reads it.
 */
internal fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

internal fun websiteUrlValue(websiteUrl: MutableState<String>): String = websiteUrl.value

internal fun masterPinValue(masterPin: MutableState<String>): String = masterPin.value

/**
 * Each setter writes straight into a state held by SettingsScreen, which owns it; sections keep no
 * copy.
 */
internal fun setMasterPin(masterPin: MutableState<String>, value: String) {
    masterPin.value = value
}

internal fun newMasterValue(newMaster: MutableState<String>): String = newMaster.value

internal fun setNewMaster(newMaster: MutableState<String>, value: String) {
    newMaster.value = value
}

internal fun currentPinValue(currentPin: MutableState<String>): String = currentPin.value

internal fun setCurrentPinValue(currentPin: MutableState<String>, value: String) {
    currentPin.value = value
}

internal fun newPinValue(newPin: MutableState<String>): String = newPin.value

internal fun setNewPinValue(newPin: MutableState<String>, value: String) {
    newPin.value = value
}

// Button labels of MasterPasswordSection and AboutSection.

internal fun changeMasterPasswordLabel(): @Composable RowScope.() -> Unit = { Text("Change master password") }

/**
 * Returned as RowScope content so it can be passed as a button's content.
 */
internal fun openWebsiteLabel(): @Composable RowScope.() -> Unit = { Text("Open website") }
