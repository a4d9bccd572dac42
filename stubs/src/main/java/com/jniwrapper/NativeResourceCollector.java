/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

public class NativeResourceCollector
{
    private static final NativeResourceCollector INSTANCE = new NativeResourceCollector();
    private final List<Runnable> actions = new ArrayList<>();

    private NativeResourceCollector()
    {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Runnable action : snapshot())
                action.run();
        }));
    }

    private synchronized List<Runnable> snapshot() { return new ArrayList<>(actions); }

    public static NativeResourceCollector getInstance() { return INSTANCE; }

    public synchronized void addShutdownAction(Runnable action) { actions.add(action); }

    public synchronized void removeShutdownAction(Runnable action) { actions.remove(action); }
}
