package pragma.protoc.plugin.custom

/**
 * A directed graph that holds each vertex and each edge once. An edge a -> b puts a before b in the
 * topological sort.
 */
class DirectedUniqueGraph<T> {
    enum class CycleHandlingStrategy { ErrorAndReturnRecurseStack, Continue }

    class SortResult<T>(val values: List<T>, val cycles: List<List<T>>)

    private val edges = LinkedHashMap<T, LinkedHashSet<T>>()

    val size: Int
        get() = edges.size

    fun addVertex(vertex: T) {
        edges.getOrPut(vertex) { LinkedHashSet() }
    }

    fun addEdge(from: T, to: T) {
        addVertex(from)
        addVertex(to)
        edges.getValue(from).add(to)
    }

    fun containsVertex(vertex: T): Boolean = edges.containsKey(vertex)

    fun containsEdge(from: T, to: T): Boolean = edges[from]?.contains(to) == true

    /**
     * Depth-first from each vertex in insertion order, out-edges in insertion order; each vertex goes in
     * front of the result when it finishes. Continue records every cycle met and goes on;
     * ErrorAndReturnRecurseStack stops at the first and returns the recursion stack as that cycle.
     */
    fun topologicalSort(strategy: CycleHandlingStrategy): SortResult<T> {
        // Each vertex is pushed to the front when it finishes, so the result is reverse
        // post-order: for an edge a -> b, b finishes first and a lands in front of it.
        val sorted = ArrayDeque<T>()
        val finished = HashSet<T>()
        val recursionStack = LinkedHashSet<T>()
        val cycles = mutableListOf<List<T>>()

        // Returns false when the sort must stop.
        fun visit(vertex: T): Boolean {
            if (vertex in finished) {
                return true
            }
            if (vertex in recursionStack) {
                if (strategy == CycleHandlingStrategy.ErrorAndReturnRecurseStack) {
                    cycles.add(recursionStack.toList())
                    return false
                }
                // Only the part of the stack from the revisited vertex onward forms the cycle;
                // vertices entered before it are not in it.
                cycles.add(recursionStack.dropWhile { it != vertex })
                return true
            }
            recursionStack.add(vertex)
            // all() stops at the first child that returns false, so an ErrorAndReturnRecurseStack
            // stop ends the whole walk with the stack left as it was.
            if (!edges.getValue(vertex).all { visit(it) }) {
                return false
            }
            recursionStack.remove(vertex)
            finished.add(vertex)
            sorted.addFirst(vertex)
            return true
        }

        // all() stops at the first false, so no further roots are visited after a stop.
        edges.keys.all { visit(it) }
        return SortResult(sorted.toList(), cycles)
    }
}
