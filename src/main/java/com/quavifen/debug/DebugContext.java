package com.quavifen.debug;

import com.quavifen.debug.session.ActionResultsRenderer;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The debug sessions that trace one message, and what each of them recorded of it.
 * A host attaches it to the message's execution context (setDebugContext).
 */
public class DebugContext {

    private final List<String> sessionNames;
    private final Map<String, Trace> traces = new ConcurrentHashMap<>();
    private final Map<String, String> rendered = new ConcurrentHashMap<>();

    public DebugContext(String... sessionNames) {
        this.sessionNames = Arrays.asList(sessionNames.clone());
    }

    List<String> getSessionNames() {
        return sessionNames;
    }

    /** Records the results of a point for a session, in the order the point lists its actions. */
    void addResults(String session, Point point, Map<Action, ActionResult> results) {
        List<ActionResult> ordered = new ArrayList<>();
        for (Action action : point.getSupportedActions()) {
            ActionResult result = results.get(action);
            if (result != null) {
                ordered.add(result);
            }
        }
        traces.computeIfAbsent(session, s -> new Trace()).points.add(new PointResults(point.getID(), ordered));
    }

    /** Renders what the session recorded of this message; the message's trace is then complete. */
    void complete(String session, ActionResultsRenderer renderer) {
        rendered.put(session, renderer.render(traces.getOrDefault(session, new Trace())));
    }

    /** The rendered trace of the session, null until the message is complete. */
    String getRenderedTrace(String session) {
        return rendered.get(session);
    }

    private static final class Trace {
        private final List<PointResults> points = new CopyOnWriteArrayList<>();
    }

    private static final class PointResults {
        private final String id;
        private final List<ActionResult> results;

        PointResults(String id, List<ActionResult> results) {
            this.id = id;
            this.results = results;
        }
    }
}
