/*
 * Masks variable values in debug traces. For each debug session, a message context stores a set of
 * variable names to mask, under a key built from a fixed prefix plus the session id.
 * maskDebugDataInVariableAccess rewrites the value of each get and set access through
 * DebugMaskDataUtil, using that set and the message's content type. On a masking error it replaces
 * the value with asterisks.
 */
package com.quavifen.flow.debug;

import com.quavifen.debug.DebugService;
import com.quavifen.debug.masking.DebugMaskDataUtil;
import com.quavifen.flow.MessageFlow;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.debug.results.VariableAccess;
import com.quavifen.flow.debug.results.VariableAccess.Access;
import com.quavifen.flow.debug.results.VariableAccess.GetAccess;
import com.quavifen.flow.debug.results.VariableAccess.SetAccess;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.ws.rs.core.MediaType;

public abstract class DebugMaskDataMessageFlowUtil {

    private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW.DEBUG.MASK");

    /**
     * Session ids are appended to this prefix, so each session's mask set has its own context
     * variable.
     */
    private static final String MASKED_VARS_SET_NAME_PREFIX = "private.com.apigee.debugMaskSet_";

    private DebugMaskDataMessageFlowUtil() {
    }

    /**
     * Adds variable name to the list of vars that require masking during debug
     * trace
     */
    public static void addMaskedVariableToDebugMaskSet(final MessageContext messageContext,
            final String session, final String variableName) {
        // Creates the set on first use, so names can be added before anything reads it.
        Set<String> debugMaskSet = getDebugMaskDataSet(messageContext, session);

        debugMaskSet.add(variableName);
    }

    /**
     * Returns an instance of debug mask set for a session
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getDebugMaskDataSet(final MessageContext messageContext,
            final String session) {
        final String maskedVarName = getSessionIndexedDebugMaskSetKey(session);
        final Set<String> debugMaskSet;

        // If the variable holds anything other than a Set, including null, a new set is stored and
        // replaces it.
        Object maskSet = messageContext.getVariable(maskedVarName);
        if (maskSet instanceof Set<?>) {
            debugMaskSet = (Set<String>) maskSet;
        } else {
            // A concurrent set lets names be added while masking iterates over it.
            debugMaskSet = Sets.newConcurrentHashSet();
            messageContext.setVariable(maskedVarName, debugMaskSet);
        }

        return debugMaskSet;
    }

    private static MediaType getMediaType(final MessageFlow messageFlow) {

        MediaType mediaType = null;
        // Any null link from the flow down to the transport message leaves the media type null,
        // and that null is passed on to the masking call.
        if (messageFlow != null && messageFlow.getContext() != null
                && messageFlow.getContext().getMessage() != null
                && messageFlow.getContext().getMessage().getTransportMessage() != null) {
            mediaType = messageFlow.getContext().getMessage().getTransportMessage().getContentType();
        }

        return mediaType;
    }

    public static void maskDebugDataInVariableAccess(final MessageFlowImpl messageFlow,
            final VariableAccess variableAccess, final String session) {
        DebugService debugService = messageFlow.getContext().getService(DebugService.class);
        DebugMaskDataUtil debugMaskDataUtil = new DebugMaskDataUtil(debugService);
        // A null access list means there is nothing to mask, so the method returns before reading
        // the mask set, which also means no set is created.
        if (variableAccess == null) {
            return;
        }
        final MediaType mediaType = getMediaType(messageFlow);
        final Set<String> debugMaskDataSet = getDebugMaskDataSet(messageFlow.getContext(), session);

        // Mask any variables that are required to be masked in the list of access
        // by a task

        for (Access access : variableAccess.getAccessList()) {
            // Each access is masked on its own, so a failure on one does not stop the rest.
            try {
                if (access instanceof GetAccess) {
                    GetAccess getAccess = ((GetAccess) access);
                    String maskedValue = debugMaskDataUtil.maskDebugDataForVariableAccess(getAccess.getName(), session,
                            getAccess.getValue(), debugMaskDataSet, mediaType);
                    getAccess.setValue(maskedValue);
                }

                if (access instanceof SetAccess) {
                    SetAccess setAccess = ((SetAccess) access);
                    String maskedValue = debugMaskDataUtil.maskDebugDataForVariableAccess(setAccess.getName(), session,
                            setAccess.getValue(), debugMaskDataSet, mediaType);
                    setAccess.setValue(maskedValue);
                }
            } catch (RuntimeException ex) {
                // Something in the masking logic went wrong: mask the whole value
                // Do not halt processing other access
                if (access instanceof GetAccess) {
                    ((GetAccess) access).setValue("**********");
                } else if (access instanceof SetAccess) {
                    ((SetAccess) access).setValue("**********");
                }
				// The failing access has already been overwritten with asterisks, so its real
				// value is never left in the trace.
				logger.warn("Exception while masking debug data in VariableAccess for session : %s access : %s ",
						session, access, ex);
            }
        }
    }

    /**
     * For session "s1" the key is the prefix followed by "s1".
     */
    public static String getSessionIndexedDebugMaskSetKey(final String session) {
        return MASKED_VARS_SET_NAME_PREFIX + session;
    }
}
