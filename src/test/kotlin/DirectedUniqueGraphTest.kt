/*
 * Exercises DirectedUniqueGraph through its public calls: building with addEdge and addVertex,
 * probing with containsEdge, containsVertex and size, and ordering with topologicalSort under both
 * cycle strategies. Each test builds a fresh graph of Int values, so no state carries between
 * tests. Edge checks treat direction as significant, and size checks expect one vertex per
 * distinct value. Sort checks compare only relative positions, because more than one order can be
 * a valid topological sort.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pragma.protoc.plugin.custom.DirectedUniqueGraph

internal class DirectedUniqueGraphTest {

    @Test
    fun containsEdge() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(2, 5)
        // The edge is directed: 2 to 5 exists, but the reverse pair is not implied by it.
        assertTrue(graph.containsEdge(2, 5))
        assertFalse(graph.containsEdge(5, 2))
        // A pair involving a value that was never added is not an edge in either direction.
        assertFalse(graph.containsEdge(2, 3))
        assertFalse(graph.containsEdge(3, 2))
    }

    @Test
    fun containsVertex() {
        val graph = DirectedUniqueGraph<Int>()

        // An empty graph reports no vertices at all.
        assertFalse(graph.containsVertex(2))
        assertFalse(graph.containsVertex(5))
        assertFalse(graph.containsVertex(10))

        graph.addEdge(2, 5)

        assertTrue(graph.containsVertex(2))
        assertTrue(graph.containsVertex(5))
        // Only endpoints of added edges appear, so 10 stays absent until the second edge names it.
        assertFalse(graph.containsVertex(10))

        graph.addEdge(5, 10)

        assertTrue(graph.containsVertex(2))
        assertTrue(graph.containsVertex(5))
        assertTrue(graph.containsVertex(10))
    }

    @Test
    fun `adding an edge creates vertices for each value`() {
        val graph = DirectedUniqueGraph<Int>()

        assertEquals(0, graph.size)

        graph.addEdge(2, 5)

        // Both 2 and 5 are new values, so size goes from 0 to 2.
        assertEquals(2, graph.size)
        assertTrue(graph.containsVertex(2))
        assertTrue(graph.containsVertex(5))
    }

    @Test
    fun `only one of each vertex value can exist`() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(2, 5)

        assertEquals(2, graph.size)

        graph.addEdge(5, 2)

        // The reverse edge reuses both existing vertices, so the count stays at 2.
        assertEquals(2, graph.size)

        graph.addEdge(0, 2)

        // Only 0 is new here, giving 2 + 1 = 3.
        assertEquals(3, graph.size)
    }

    @Test
    fun `adding an edge twice does not overwrite other edges added`() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(1, 5)
        graph.addEdge(1, 6)
        graph.addEdge(1, 7)
        // Vertex 1 plus the targets 5, 6 and 7 gives four vertices.
        assertEquals(4, graph.size)
        assertTrue(graph.containsEdge(1, 5))
        assertTrue(graph.containsEdge(1, 6))
        assertTrue(graph.containsEdge(1, 7))


        // Repeating an existing edge must leave the size and the sibling edges 1 to 5 and 1 to 7
        // unchanged.
        graph.addEdge(1, 6)
        assertEquals(4, graph.size)
        assertTrue(graph.containsEdge(1, 5))
        assertTrue(graph.containsEdge(1, 6))
        assertTrue(graph.containsEdge(1, 7))
    }

    @Test
    fun `vertex can have an edge to itself`() {
        val graph = DirectedUniqueGraph<Int>()

        // A self-loop names the same value twice but still registers one vertex.
        graph.addEdge(1, 1)

        assertTrue(graph.containsVertex(1))
        assertTrue(graph.containsEdge(1, 1))
    }

    @Test
    fun `vertices can exist without any edges`() {
        val graph = DirectedUniqueGraph<Int>()

        // addVertex creates vertices without edges, and no implicit self-loop is added.
        graph.addVertex(1)
        graph.addVertex(2)

        assertTrue(graph.containsVertex(1))
        assertTrue(graph.containsVertex(2))

        assertFalse(graph.containsEdge(1, 1))
        assertFalse(graph.containsEdge(1, 2))
        assertFalse(graph.containsEdge(2, 1))
        assertFalse(graph.containsEdge(2, 2))
    }

    @Test
    fun `CycleHandlingStrategy ErrorAndReturnRecurseStack - sort fails on cyclical graph`() {
        val graph = DirectedUniqueGraph<Int>()
        graph.addEdge(1, 2)
        graph.addEdge(2, 3)
        graph.addEdge(3, 1)

        // The three edges close the loop 1, 2, 3, 1, so this strategy must report at least one
        // cycle.
        val cycleResult = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.ErrorAndReturnRecurseStack)

        assertTrue(cycleResult.cycles.isNotEmpty())
    }

    @Test
    fun `CycleHandlingStrategy Continue - sort returns the sorted graph without cycles or duplicates`() {
        val graph = DirectedUniqueGraph<Int>()
        // Two cycles share vertices 1 and 2, namely 1, 2, 3, 1 and 1, 2, 4, 1, and both are
        // reached from the root 0.
        graph.addEdge(0, 1)
        graph.addEdge(1, 2)
        graph.addEdge(2, 3)
        graph.addEdge(2, 4)
        graph.addEdge(3, 1)
        graph.addEdge(4, 1)

        val cycleResult = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.Continue)

        println(cycleResult.values)

        assertTrue(cycleResult.cycles.isNotEmpty())

        // Each value must appear once even though both cycles pass through 1 and 2 again.
        assertEquals(1, cycleResult.values.count { it == 0 })
        assertEquals(1, cycleResult.values.count { it == 1 })
        assertEquals(1, cycleResult.values.count { it == 2 })
        assertEquals(1, cycleResult.values.count { it == 3 })

        // 3 and 4 both follow 2 and have no edge between them, so either order is accepted.
        assert(cycleResult.values == listOf(0, 1, 2, 3, 4) || cycleResult.values == listOf(0, 1, 2, 4, 3))
    }

    @Test
    fun `topological sort - disconnected`() {
        val graph = DirectedUniqueGraph<Int>()
        // Two separate components, 5 to 4 to 3 and 2 fanning out to 1 and 0, so ordering is
        // checked only within each.
        graph.addEdge(5, 4)
        graph.addEdge(4, 3)
        graph.addEdge(2, 1)
        graph.addEdge(2, 0)

        val result = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.ErrorAndReturnRecurseStack)
        val sorted = result.values

        // An acyclic graph must yield an empty cycle list.
        assertFalse(result.cycles.isNotEmpty())

        // 5 must come before 4
        assertTrue(sorted.indexOf(5) < sorted.indexOf(4))
        // 4 must come before 3
        assertTrue(sorted.indexOf(4) < sorted.indexOf(3))
        // 2 must come before 1
        assertTrue(sorted.indexOf(2) < sorted.indexOf(1))
        // 2 must come before 0
        assertTrue(sorted.indexOf(2) < sorted.indexOf(0))
    }

    @Test
    fun `topological sort - multiple to one`() {
        val graph = DirectedUniqueGraph<Int>()
        // Three sources share one sink, so only each source's position before 1 is fixed, and the
        // sources may appear in any order among themselves.
        graph.addEdge(4, 1)
        graph.addEdge(3, 1)
        graph.addEdge(5, 1)

        val result = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.ErrorAndReturnRecurseStack)
        val sorted = result.values

        assertFalse(result.cycles.isNotEmpty())

        // 5 must come before 1
        assertTrue(sorted.indexOf(5) < sorted.indexOf(1))
        // 4 must come before 1
        assertTrue(sorted.indexOf(4) < sorted.indexOf(1))
        // 3 must come before 1
        assertTrue(sorted.indexOf(3) < sorted.indexOf(1))
    }

    @Test
    fun `topological sort - one to multiple`() {
        val graph = DirectedUniqueGraph<Int>()
        // One source fans out to targets with no edges between them, so only their position after
        // 1 is checked.
        graph.addEdge(1, 3)
        graph.addEdge(1, 5)
        graph.addEdge(1, 4)

        val result = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.ErrorAndReturnRecurseStack)
        val sorted = result.values

        assertFalse(result.cycles.isNotEmpty())

        // 1 must come before 5
        assertTrue(sorted.indexOf(1) < sorted.indexOf(5))
        // 1 must come before 4
        assertTrue(sorted.indexOf(1) < sorted.indexOf(4))
        // 1 must come before 3
        assertTrue(sorted.indexOf(1) < sorted.indexOf(3))
    }

    @Test
    fun `topological sort - transitive`() {
        val graph = DirectedUniqueGraph<Int>()
        // Every pair asserted below is joined by a directed path, for example 5 reaches 0 through
        // 5, 4, 3, 2, 0, so the sort must respect indirect as well as direct edges.
        graph.addEdge(5, 4)
        graph.addEdge(5, 1)
        graph.addEdge(4, 3)
        graph.addEdge(4, 2)
        graph.addEdge(3, 2)
        graph.addEdge(3, 1)
        graph.addEdge(2, 0)
        graph.addEdge(1, 0)

        val result = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.ErrorAndReturnRecurseStack)
        val sorted = result.values

        assertFalse(result.cycles.isNotEmpty())

        // 5 must come before 4
        assertTrue(sorted.indexOf(5) < sorted.indexOf(4))
        // 5 must come before 3
        assertTrue(sorted.indexOf(5) < sorted.indexOf(3))
        // 5 must come before 2
        assertTrue(sorted.indexOf(5) < sorted.indexOf(2))
        // 5 must come before 1
        assertTrue(sorted.indexOf(5) < sorted.indexOf(1))
        // 5 must come before 0
        assertTrue(sorted.indexOf(5) < sorted.indexOf(0))
        // 4 must come before 3
        assertTrue(sorted.indexOf(4) < sorted.indexOf(3))
        // 4 must come before 2
        assertTrue(sorted.indexOf(4) < sorted.indexOf(2))
        // 4 must come before 1
        assertTrue(sorted.indexOf(4) < sorted.indexOf(1))
        // 4 must come before 0
        assertTrue(sorted.indexOf(4) < sorted.indexOf(0))
        // 3 must come before 2
        assertTrue(sorted.indexOf(3) < sorted.indexOf(2))
        // 3 must come before 1
        assertTrue(sorted.indexOf(3) < sorted.indexOf(1))
        // 3 must come before 0
        assertTrue(sorted.indexOf(3) < sorted.indexOf(0))
        // 2 must come before 0
        assertTrue(sorted.indexOf(2) < sorted.indexOf(0))
        // 1 must come before 0
        assertTrue(sorted.indexOf(1) < sorted.indexOf(0))
    }
}
