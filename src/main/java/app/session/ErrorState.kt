/*
 * AccessState carrying an error message, printed as Error(message=...).
 */
package app.session

data class ErrorState(val message: String) : AccessState() {
    override fun toString(): String = "Error(message=$message)"
}
