package com.quavifen.debug;

import com.quavifen.debug.session.ActionResultsRenderer;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.flow.debug.results.JSONResultsRenderer;
import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the debug (trace) sessions. A session collects a set of actions at the points of the
 * messages it traces, and keeps the trace of each message, rendered to JSON once the message
 * completes.
 */
public class DebugService {

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ActionResultsRenderer renderer = new JSONResultsRenderer();

    /** Opens a session collecting the given actions; maskConfig may be null (nothing masked). */
    public void openSession(String name, Collection<? extends Action> actions,
                            DebugMaskDataConfigurationBean maskConfig) {
        sessions.put(name, new Session(actions, maskConfig));
    }

    /** The mask configuration of the session, null when it has none. */
    public DebugMaskDataConfigurationBean getMaskDataConfiguration(String sessionName) {
        Session session = sessions.get(sessionName);
        return session == null ? null : session.maskConfig;
    }

    /** The rendered traces of the session's completed messages, in the order they were traced. */
    public List<String> getTrace(String sessionName) {
        List<String> trace = new ArrayList<>();
        Session session = sessions.get(sessionName);
        if (session != null) {
            for (DebugContext context : session.messages) {
                String json = context.getRenderedTrace(sessionName);
                if (json != null) {
                    trace.add(json);
                }
            }
        }
        return trace;
    }

    public boolean isOfInterest(DebugContext debugContext, Point point) {
        return !getInterestedActions(debugContext, point).isEmpty();
    }

    /** Per session of the context: the point's supported actions that the session collects. */
    public Map<String, Collection<Action>> getInterestedActions(DebugContext debugContext, Point point) {
        Map<String, Collection<Action>> interested = new HashMap<>();
        for (String name : debugContext.getSessionNames()) {
            Session session = sessions.get(name);
            if (session == null) {
                continue;
            }
            List<Action> actions = new ArrayList<>();
            for (Action action : point.getSupportedActions()) {
                if (session.actions.contains(action)) {
                    actions.add(action);
                }
            }
            if (!actions.isEmpty()) {
                interested.put(name, actions);
            }
        }
        return interested;
    }

    public void addResults(DebugContext debugContext, Point point,
                           Map<String, Map<Action, ActionResult>> results) {
        for (Map.Entry<String, Map<Action, ActionResult>> entry : results.entrySet()) {
            debugContext.addResults(entry.getKey(), point, entry.getValue());
        }
    }

    /** The message has been selected for its sessions: each session now counts it among its messages. */
    public void onDebugEvaluated(DebugContext debugContext) {
        for (String name : debugContext.getSessionNames()) {
            Session session = sessions.get(name);
            if (session != null) {
                session.messages.addIfAbsent(debugContext);
            }
        }
    }

    /** The message is complete: its trace is rendered for each of its sessions. */
    public void onComplete(DebugContext debugContext) {
        for (String name : debugContext.getSessionNames()) {
            Session session = sessions.get(name);
            if (session != null) {
                debugContext.complete(name, renderer);
                session.messages.addIfAbsent(debugContext);
            }
        }
    }

    private static final class Session {
        private final List<Action> actions;
        private final DebugMaskDataConfigurationBean maskConfig;
        private final CopyOnWriteArrayList<DebugContext> messages = new CopyOnWriteArrayList<>();

        Session(Collection<? extends Action> actions, DebugMaskDataConfigurationBean maskConfig) {
            this.actions = new ArrayList<>(actions);
            this.maskConfig = maskConfig;
        }
    }
}
