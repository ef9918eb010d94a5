/*
 * Collects the owner PIN and a new master password in two secret fields. On a button press it
 * checks the length before asking AppSecurity to make the change, and reports each outcome as a
 * message.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zero.legalcast.security.AppSecurity

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.MasterPasswordSection(
    security: AppSecurity,
    masterPin: MutableState<String>,
    newMaster: MutableState<String>,
    message: MutableState<String>,
) {
    // Non-digits are removed as they are typed, so entering 12a3 stores 123.
    SecretField("Owner PIN", masterPinValue(masterPin)) { value -> setMasterPin(masterPin, value.filter(Char::isDigit)) }
    SecretField("New master password", newMasterValue(newMaster)) { setNewMaster(newMaster, it) }
    // The length check runs first, so changeMasterPassword is never called for a 7-character
    // password. At 8 characters it is called, and a false result is reported as a wrong PIN.
    Button(
        onClick = {
            setMessage(
                message,
                if (newMasterValue(newMaster).length < 8) {
                    "Master password must contain at least 8 characters."
                } else if (security.changeMasterPassword(masterPinValue(masterPin), newMasterValue(newMaster))) {
                    "Master password changed."
                } else {
                    "Owner PIN is incorrect."
                },
            )
        },
        modifier = Modifier.fillMaxWidth(),
        content = changeMasterPasswordLabel(),
    )
}
