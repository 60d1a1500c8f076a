package com.rendario.galabasesdk.chain;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Runs its nodes one after another: each node calls controller.next() when it is done. The nodes
 * share one Bundle.
 */
public interface Chain {
    Chain addNode(Node node);

    void start();

    Controller getController();

    interface Node {
        void process(@NonNull Controller controller);
    }

    interface Controller {
        void next();

        Bundle getBundle();
    }
}
