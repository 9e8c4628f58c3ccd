/*
 * Records directed dependency edges between schema objects, keyed by their string form, and
 * derives an ordering from them. Edges are added through add; visitDepthFirst then emits a
 * depth-first post-order in which successors come before the nodes pointing at them.
 * sortByDepthFirst and groupByDepthFirst apply that order to ObjectDefine lists by matching node
 * strings. hasCycle and findCyclePath report circular references, and findCyclePath walks edges
 * backwards through predecessors. All methods read the one graph built by the sized constructor.
 */
package com.veldevel.tools.loaddump.schema;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.hadoop.thirdparty.com.google.common.graph.ElementOrder;
import org.apache.hadoop.thirdparty.com.google.common.graph.Graph;
import org.apache.hadoop.thirdparty.com.google.common.graph.GraphBuilder;
import org.apache.hadoop.thirdparty.com.google.common.graph.Graphs;
import org.apache.hadoop.thirdparty.com.google.common.graph.MutableGraph;
import org.apache.hadoop.thirdparty.com.google.common.graph.Traverser;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ObjectRelationGraph {

    /**
     * Nodes iterate in first-insertion order, which fixes where each traversal starts and how
     * cycles are numbered.
     */
    private MutableGraph<String> graph;

    public ObjectRelationGraph(int nodeCount) {
        this.graph = GraphBuilder.directed().allowsSelfLoops(true).expectedNodeCount(nodeCount)
                .nodeOrder(ElementOrder.insertion()).build();
    }

    public boolean add(Object predecessor, Object successor) {
        // Both ends are stored by toString, so distinct objects with equal strings share a node;
        // returns false when the edge already existed.
        return graph.putEdge(predecessor.toString(), successor.toString());
    }

    public boolean hasCycle() {
        return Graphs.hasCycle(this.graph);
    }

    public String findCyclePath() {
        if (!hasCycle()) {
            return new String("No cycle reference were found");
        }
        Set<String> nodes = graph.nodes();
        List<LinkedList<String>> cycleList = new LinkedList<>();
        // PENDING marks nodes on the current backward path, or nodes left on a path that found a
        // cycle; COMPLETE marks nodes fully explored without finding one.
        Map<Object, NodeVisitState> visitedNodes = new LinkedHashMap<>(nodes.size());
        String previousNode = null;
        LinkedList<String> subCycleList = null;
        try {
            for (String node : nodes) {
                NodeVisitState state = visitedNodes.get(node);
                // A node still PENDING belongs to the cycle just found, so it is added to the same
                // list. Trace for edges A->B and B->A: A starts a new list and the walk yields [B,
                // A]; B is then still PENDING and adds itself, giving "Cycle-1: B -> A -> B".
                if (state == NodeVisitState.PENDING) {
                    this.subgraphCyclePath(graph, visitedNodes, node, previousNode, subCycleList);
                } else {
                    // Unvisited and COMPLETE nodes each start a fresh list; a COMPLETE node
                    // returns at once and leaves its list empty.
                    subCycleList = new LinkedList<>();
                    this.subgraphCyclePath(graph, visitedNodes, node, null, subCycleList);
                    cycleList.add(subCycleList);
                    previousNode = node;
                }
            }
        } finally {
            visitedNodes.clear();
        }
        // The filter runs first, so numbering advances only for non-empty lists.
        AtomicInteger index = new AtomicInteger(1);
        return cycleList.stream().filter(e -> !e.isEmpty()).map(e ->
                "Cycle-" + index.getAndIncrement() + ": " + e.stream().collect(Collectors.joining(" -> "))
        ).collect(Collectors.joining("\n"));
    }

    public List<String> visitDepthFirst() {
        Set<String> nodes = graph.nodes();
        LinkedHashSet<String> sorted = new LinkedHashSet<>();
        Traverser<String> traverser = Traverser.<String>forGraph(graph);
        for (String node : nodes) {
            //  Generally, the element with the highest input has the highest dependency.
            //  For example, A refers to B, and the input of B > the output, and B should be created prior to A.
            //  The object with the largest table-out should be used as a starting point to start traversal.
            if (graph.inDegree(node) > graph.outDegree(node)) {
                continue;
            }
            // Post-order emits every successor before the node itself; when traversals overlap,
            // the LinkedHashSet keeps each node's first position.
            Iterable<String> iterable = traverser.depthFirstPostOrder(node);
            Iterator<String> iter = iterable.iterator();
            while (iter.hasNext()) {
                sorted.add(iter.next());
            }
        }
        return Lists.newArrayList(sorted);
    }

    public List<ObjectDefine> sortByDepthFirst(List<ObjectDefine> objectDefines) {
        if (CollectionUtils.isEmpty(objectDefines)) {
            return objectDefines;
        }
        List<String> sorted = this.visitDepthFirst();
        Collections.sort(objectDefines, new Comparator<ObjectDefine>() {
            @Override
            public int compare(ObjectDefine o1, ObjectDefine o2) {
                // Found objects score the list size minus their position, and higher scores sort
                // first; absent coordinates keep -1, so they sort after found objects with a
                // positive score. Example: with order [B, A] and two objects, B scores 2 and A
                // scores 1, so B comes before A.
                int idx1 = sorted.indexOf(o1.getCoordinate());
                int idx2 = sorted.indexOf(o2.getCoordinate());
                if (idx1 != -1) {
                    idx1 = objectDefines.size() - idx1;
                }
                if (idx2 != -1) {
                    idx2 = objectDefines.size() - idx2;
                }
                return idx2 - idx1;
            }
        });
        return objectDefines;
    }

    public List<ObjectDefine> groupByDepthFirst(List<ObjectDefine> objectDefines) {
        if (CollectionUtils.isEmpty(objectDefines)) {
            return objectDefines;
        }
        // Keys use the [type]name form, so only graph nodes written that way receive ids; for
        // duplicate keys the first object wins and later ones are dropped from the result.
        Map<String, ObjectDefine> edgeMap = new HashMap<>(16);
        for (ObjectDefine objectDefine : objectDefines) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(objectDefine.getObjectType());
            sb.append("]");
            sb.append(objectDefine.getObjectName());
            edgeMap.putIfAbsent(sb.toString(), objectDefine);
        }
        Set<String> nodes = graph.nodes();
        Traverser<String> traverser = Traverser.<String>forGraph(graph);
        Map<String, String> groupMap = new HashMap<>(16);
        for (String node : nodes) {
            //  Generally, the element with the highest input has the highest dependency.
            if (graph.inDegree(node) > graph.outDegree(node)) {
                continue;
            }
            // Each starting node gets a new random group id and a sequence counter starting at
            // zero.
            int sequenceId = 0;
            String groupId = UUID.randomUUID().toString();
            Iterable<String> iterable = traverser.depthFirstPostOrder(node);
            Iterator<String> iter = iterable.iterator();
            while (iter.hasNext()) {
                String temp = iter.next();
                //  A node already grouped by an earlier traversal keeps its group
                groupMap.putIfAbsent(temp, groupId);
                // putIfAbsent has just run, so this always holds: groupId switches to the group
                // already stored for the node, and later nodes in this walk inherit it.
                if (groupMap.containsKey(temp)) {
                    groupId = groupMap.get(temp);
                }
                ObjectDefine objectDefine = edgeMap.get(temp);
                if (objectDefine != null) {
                    objectDefine.setGroupId(groupId);
                    // Sequence ids follow post-order within the walk, so dependencies get lower
                    // numbers; the counter is not reset when groupId switches.
                    objectDefine.setSequenceId(sequenceId++);
                }
            }
        }
        // The result follows HashMap iteration order, not traversal order.
        return Lists.newArrayList(edgeMap.values());
    }

    /**
     * Walks backwards through predecessors from node and returns true on reaching a PENDING node,
     * which closes a cycle; the path nodes are then appended while the recursion unwinds.
     */
    private boolean subgraphCyclePath(Graph<String> graph, Map<Object, NodeVisitState> visitedNodes,
                                      String node, String previousNode, LinkedList<String> cycleList) {
        NodeVisitState state = visitedNodes.get(node);
        if (state == NodeVisitState.COMPLETE) {
            return false;
        }
        if (state == NodeVisitState.PENDING) {
            // The node that closes the cycle is recorded only when it was reached from another
            // node.
            if (previousNode != null && node != null) {
                cycleList.add(node);
            }
            return true;
        }
        visitedNodes.put(node, NodeVisitState.PENDING);
        for (String nextNode : graph.predecessors(node)) {
            // A predecessor equal to the node just come from marks a two-node loop without
            // recursing further.
            boolean foundJoinNode = Objects.equals(previousNode, nextNode);
            if (foundJoinNode || (!foundJoinNode && this.subgraphCyclePath(graph, visitedNodes, nextNode, node, cycleList))) {
                // Nodes on a found path stay PENDING, which lets findCyclePath attach them to the
                // same list.
                if (graph.inDegree(node) > 0) {
                    cycleList.add(node);
                }
                return true;
            }
        }
        // COMPLETE stops later walks from exploring this node again.
        visitedNodes.put(node, NodeVisitState.COMPLETE);
        return false;
    }

    private enum NodeVisitState {
        PENDING,
        COMPLETE
    }
}
