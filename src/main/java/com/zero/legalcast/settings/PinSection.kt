/*
 * Shows the owner PIN change form: two masked, digit-only fields backed by caller-owned state, and
 * a button that validates the new PIN and asks AppSecurity to replace the old one. The outcome
 * text is written into the message state rather than returned.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zero.legalcast.security.AppSecurity

internal class PinSection(
    private val security: AppSecurity,
    private val currentPin: MutableState<String>,
    private val newPin: MutableState<String>,
    private val message: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Non-digit characters are dropped before the value is stored, so pasting "12a4" stores
        // "124".
        SecretField(
            label = "Current PIN",
            value = currentPinValue(currentPin),
            onValueChange = { value -> setCurrentPinValue(currentPin, value.filter(Char::isDigit)) },
        )
        SecretField(
            label = "New PIN",
            value = newPinValue(newPin),
            onValueChange = { value -> setNewPinValue(newPin, value.filter(Char::isDigit)) },
        )
        Button(
            onClick = {
                onChangePin(security, newPin, currentPin, message)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Change PIN")
        }
    }

    private fun onChangePin(
        security: AppSecurity,
        newPin: MutableState<String>,
        currentPin: MutableState<String>,
        message: MutableState<String>,
    ) {
        // The checks run in order. A new PIN shorter than 4 digits, such as "123", is rejected
        // before changePin is called, so it never reaches AppSecurity. Otherwise a true result
        // reports success, and a false result is read as a wrong current PIN.
        message.value = when {
            newPinValue(newPin).length < 4 -> "New PIN must contain at least 4 digits."
            security.changePin(currentPinValue(currentPin), newPinValue(newPin)) -> "Owner PIN changed."
            else -> "Current PIN is incorrect."
        }
    }
}
