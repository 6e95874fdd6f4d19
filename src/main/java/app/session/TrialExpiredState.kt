/*
 * AccessState carrying a reason text, printed as TrialExpired(reason=...).
 */
package app.session

data class TrialExpiredState(val reason: String) : AccessState() {
    override fun toString(): String = "TrialExpired(reason=$reason)"
}
