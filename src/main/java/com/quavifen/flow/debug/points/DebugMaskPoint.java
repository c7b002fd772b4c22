/*
 * A DebugMaskPoint reports which configurations were masked for one debug session. It reads a
 * variable from the flow context under a key derived from the session name. Every action yields a
 * DebugInfo. The DebugInfo stays empty when the flow, its context, the session name or the
 * variable is missing.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.flow.MessageFlow;
import com.quavifen.flow.debug.DebugMaskDataMessageFlowUtil;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.util.Collection;

/**
 * A DebugPoint that represents getting DebugMasks
 */
public class DebugMaskPoint extends FlowDebugPoint {

    @GsonInclude(name = "id")
    public String getID() {
        return ID;
    }

    @Override
    public Collection<? extends Action> getSupportedActions() {
        return CollectDebugInfo.ACTIONS;
    }

    @Override
    public ActionResult invoke(Action action, Object... params) {
        DebugInfo debugInfo = new DebugInfo();
        // The instanceof test already rules out a null flow. A non-flow first param or a null
        // session name skips straight to the empty result. At least two params must be passed.
        if(params[0] != null && params[0] instanceof MessageFlow && params[SESSION_NAME_INDEX] != null ) {
            MessageFlow messageFlow = (MessageFlow) params[0];
            if (messageFlow.getContext() != null) {
                // The key comes from DebugMaskDataMessageFlowUtil for the given session, so each
                // debug session reads its own masked-config entry.
                Object debugMaskedConfigs = messageFlow.getContext().getVariable(DebugMaskDataMessageFlowUtil.getSessionIndexedDebugMaskSetKey(params[SESSION_NAME_INDEX].toString()));
                if (debugMaskedConfigs != null) {
                    // Whatever object is stored is reported through its toString.
                    debugInfo.setProperty("SuccessFullyMaskedConfigs", debugMaskedConfigs.toString());
                }
            }
        }
        return debugInfo;
    }

    private static final String ID = "DebugMask";
    private static final int SESSION_NAME_INDEX = 1;
}
