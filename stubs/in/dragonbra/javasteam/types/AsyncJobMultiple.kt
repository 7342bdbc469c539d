// Stand-in for JavaSteam's AsyncJobMultiple: a job whose answer spans several callbacks.
package `in`.dragonbra.javasteam.types

class AsyncJobMultiple<T> private constructor() {
    class ResultSet<T>(
        val complete: Boolean,
        val failed: Boolean,
        val results: List<T>,
    )
}
