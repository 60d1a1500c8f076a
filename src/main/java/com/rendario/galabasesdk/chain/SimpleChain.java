/*
 * Keeps the nodes in a list and an index of the last node started, starting at -1. next() advances
 * the index under the chain's lock and runs the node outside the lock. A node that calls next()
 * synchronously therefore recurses into the following node.
 */
package com.rendario.galabasesdk.chain;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain that runs its nodes in the order they were added.
 */
public class SimpleChain implements Chain {
    private final List<Node> nodes = new ArrayList<>();
    private final Bundle bundle = new Bundle();
    private int index = -1;
    private final Controller controller = new Controller() {
        @Override
        public void next() {
            Node node;
            synchronized (SimpleChain.this) {
                // After the last node the index is pinned at nodes.size(), so extra next() calls
                // do nothing.
                if (index >= nodes.size() - 1) {
                    index = nodes.size();
                    return;
                }
                node = nodes.get(++index);
            }
            node.process(this);
        }

        @Override
        public Bundle getBundle() {
            return bundle;
        }
    };

    @Override
    public Chain addNode(Node node) {
        nodes.add(node);
        return this;
    }

    @Override
    public void start() {
        controller.next();
    }

    @Override
    public Controller getController() {
        return controller;
    }
}
