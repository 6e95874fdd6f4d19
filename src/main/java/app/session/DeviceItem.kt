/*
 * Immutable row data for one registered device in the account list.
 */
package app.session

data class DeviceItem(
    val id: String,
    val name: String,
    val lastLoginTimestamp: Long,
    val isCurrentDevice: Boolean
)
