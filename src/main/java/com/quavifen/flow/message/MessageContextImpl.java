/*
 * Holds the per-message state of one flow execution: the four flow messages (proxy and target
 * request and response) plus an error message, the client and target connections, several variable
 * stores, diagnostics, trace spans, validators, an expiry timer and disposables. Variable reads
 * and writes are routed by name: scoped variables are checked first, then
 * `PredefinedVariables.FLOW.find` picks a message, connection, property supplier or the root
 * store, with a read-only copy and access-entity store as read fallbacks. `setVariable` and
 * `getVariable` wrap their silent variants and then notify the `MessageFlowImpl`, so several
 * methods need `setMessageFlow` called first. The constructor registers the instance in
 * `ActiveMessageContexts` and `close` removes it.
 */
package com.quavifen.flow.message;

import com.quavifen.debug.spi.Point;
import com.quavifen.distributed.trace.TraceSpan;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.DebuggableFlowInfo;
import com.quavifen.flow.FlatVariables;
import com.quavifen.flow.FlowInfo;
import com.quavifen.flow.MaskedVariableValue;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.PredefinedVariable;
import com.quavifen.flow.PredefinedVariables;
import com.quavifen.flow.SystemInfo;
import com.quavifen.flow.Variables;
import com.quavifen.flow.internal.execution.InternalExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.flow.internal.execution.InternalSpans;
import com.quavifen.flow.internal.execution.InternalVariables;
import com.quavifen.flow.internal.execution.PublishedVariables;
import com.quavifen.flow.internal.execution.ReadOnlyVariables;
import com.quavifen.flow.internal.execution.TraceSpanType;
import com.quavifen.hybrid.common.ServiceDependent;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.logging.mdc.MDCContext;
import com.quavifen.securitypolicy.SecurityPolicyService;
import com.quavifen.server.metrics.beans.TargetStatistics;
import com.quavifen.server.metrics.beans.TargetStatus;
import com.quavifen.server.metrics.identifiers.RevisionIdentifier;
import com.quavifen.transport.timer.Expirable;
import com.quavifen.transport.timer.ExpiryTimer;
import com.quavifen.transport.validate.Validator;
import com.quavifen.transport.validate.ValidatorProvider;
import com.quavifen.util.Disposable;
import com.quavifen.util.MDCKeys;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Gets services through the `ServiceLocator` passed to `ServiceDependent`, serves as `Expirable`
 * through the `ExpiryTimer` and as `ValidatorProvider` through `getValidators`.
 */
public class MessageContextImpl extends ServiceDependent
        implements MessageContext, InternalMessageContext, Expirable, ValidatorProvider {

    private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
    /**
     * The constructor places a child `Variables` store under this key in the root store.
     */
    private static final String VARIABLE_PREFIX = "variable";
    private static final String REQUEST = "request";
    /**
     * These dotted prefixes are used only by `removeVariable`, which matches names by string
     * prefix instead of the `PredefinedVariables` lookup used for reads and writes.
     */
    private static final String REQUEST_PREFIX = REQUEST + ".";
    private static final String RESPONSE = "response";
    private static final String RESPONSE_PREFIX = RESPONSE + ".";
    private static final String ERROR = "error";
    private static final String ERROR_PREFIX = ERROR + ".";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_PREFIX = MESSAGE + ".";
    private static final String CLIENT = "client";
    private static final String CLIENT_PREFIX = CLIENT + ".";
    private static final String SSL = "ssl";
    private static final String SSL_PREFIX = SSL + ".";
    private static final String TARGET = "target";
    private static final String TARGET_PREFIX = TARGET + ".";

    /**
     * Includes the trailing dot for set and get, while `removeVariable` matches it with the dot
     * dropped.
     */
    private static final String ACCESS_ENTITY = "AccessEntity.";
    /**
     * Names under this prefix are refused by `setVariableSilently`.
     */
    private static final String VAULTS = "vaults.";

    /**
     * Sent to `onVariableGet` as the string form of a `MaskedVariableValue`, so the real value
     * never reaches the listener as text.
     */
    private static final String MASKED_VALUE = "*****";

    /**
     * Shared empty sentinel; `addValidator` tests for it by identity to know when to swap in a
     * mutable list.
     */
    private static final ImmutableList<Validator> EMPTY_VALIDATOR = ImmutableList.of();

    private List<Validator> validators = EMPTY_VALIDATOR;
    private MessageFlowImpl messageFlow;
    private Message proxyRequestMessage;
    private Message targetRequestMessage;
    private Message proxyResponseMessage;
    private Message targetResponseMessage;
    private Message errorMessage;
    private Connection clientConnection;
    private Connection targetConnection;
    /**
     * Root store with an empty prefix; names that no other branch claims are read from and written
     * to it with their full name.
     */
    private final Variables variables = new Variables("");
    /**
     * Receives `AccessEntity.` writes only when the value is a `String`; on reads it is consulted
     * last.
     */
    private final FlatVariables accessEntityVariables = new FlatVariables("");

    // Saved parsed expression
    private Expression expression;

    /**
     * Starts as `NONE` until `setIdentifier` is called.
     */
    private RevisionIdentifier applicationIdentifier = RevisionIdentifier.NONE;

    // Message TTL, kept as a string
    private String messageTTL = null;

    /**
     * While this disabled timer is in place, `expiresIn` returns -1.
     */
    private ExpiryTimer expiryTimer = ExpiryTimer.DISABLED_TIMER;
    private final PublishedVariables publishedVariables = new PublishedVariables();
    private final InternalVariables internalVariables = new InternalVariables();
    /**
     * Read fallback for `getVariableSilently` when the routed lookup yields null; it also holds
     * `messageid` and `trackingid`, which `getMessageId` and `getTrackingId` read.
     */
    private final Map<String, Object> readOnlyVariableCopy = new ReadOnlyVariables();
    /**
     * A `System.nanoTime` reading at construction, only meaningful when subtracted from another
     * `nanoTime` reading.
     */
    private final long ageNano = System.nanoTime();
    /**
     * Kept by reference, so writes through `putDiagnostic` and `addDiagnostic` are visible to
     * whoever passed the map in; `putDiagnostic` skips writing when it is null.
     */
    private final Map<String, String> diagnostic;
    /**
     * Null until `setScopedVariableMap`; its entries shadow every other lookup and make
     * `setVariableSilently` refuse the same names.
     */
    private ScopedVariables scopedVariables = null;
    /**
     * Volatile so a `close` on one thread is seen by `completed()` on another.
     */
    private volatile boolean completed = false;
    /**
     * Default returns null for every key, so property-set lookups yield null until
     * `setPropertyResolver` is called.
     */
    private Function<String, String> propertySupplier = key -> null;
    /**
     * Sampled once at construction, so a later change of the logger level does not affect this
     * context's debug logging.
     */
    private final boolean debugLogEnabled = logger.atFine().isEnabled();
    /**
     * Created lazily by `addStepStartExecutionData`; it stays null until a step starts.
     */
    private MessageDiagnosticsInfo messageDiagnosticsInfo;

    /**
     * May be null when the locator has no such service, in which case `callUntrusted` runs tasks
     * directly.
     */
    private SecurityPolicyService securityPolicyService;

    /**
     * A copy-on-write list lets `addDisposable` run while `dispose` iterates without a
     * `ConcurrentModificationException`.
     */
    private List<Disposable> disposables = new CopyOnWriteArrayList<>();

    /**
     * A map of diagnostic information for the current MessageContext.
     */
    @Override
    public Map<String, String> getDiagnostic() {
        return diagnostic;
    }

    /**
     * A user friendly string containing diagnostic information.
     *
     * @return string containing useful information or message that no information was found.
     */
    @Override
    public String getDataProviderDiagnostic() {
        // Returns fixed text when no step has ever been started.
        if (messageDiagnosticsInfo == null) {
            return "no diagnostics info found.";
        } else {
            return messageDiagnosticsInfo.toString();
        }
    }

    /**
     * Put a value in the shared diagnostic info map, overwriting what's already there.
     */
    @Override
    public void putDiagnostic(String name, String value) {
        if (diagnostic != null) {
            diagnostic.put(name, value);
        }
    }

    /**
     * Copy all of the values from another map into the diagnostic info map.
     */
    public void addDiagnostic(Map<String, String> diagnostic) {
        // Unlike `putDiagnostic`, this writes straight into the stored map without a null check.
        this.diagnostic.putAll(diagnostic);
    }

    /**
     * Holds one current span per `TraceSpanType`, read and replaced by the two methods below.
     */
    private final InternalSpans internalSpans = new InternalSpans();

    @Override
    public TraceSpan getCurrentSpan(TraceSpanType traceSpanType) {
        return internalSpans.getSpan(traceSpanType);
    }

    @Override
    public void setCurrentSpan(TraceSpanType traceSpanType, TraceSpan traceSpan) {
        internalSpans.setSpan(traceSpanType, traceSpan);
    }


    /**
     * Order of setup: root store child, system info in both the read-only copy and variables,
     * target statistics, then registration in `ActiveMessageContexts`, then the security policy
     * service lookup.
     */
    public MessageContextImpl(ServiceLocator serviceLocator, Map<String, String> diagnostic) {
        super(serviceLocator);
        this.diagnostic = diagnostic;
        // `messageFlow` is still null here, so this and the next `setVariable` send no
        // notifications.
        variables.setValue(VARIABLE_PREFIX, new Variables(VARIABLE_PREFIX), this);
        setVariableAndReadOnlyCopy(SystemInfo.INSTANCE.getIdentifier(), SystemInfo.INSTANCE);
        // `addTargetStatus` later casts and appends to this object, so it fails with a
        // `NullPointerException` if this internal variable is removed.
        setInternalVariable("internal.variable.target.statistics", new TargetStatistics());
        // Stays registered until `close` removes it.
        ActiveMessageContexts.add(this);
        securityPolicyService = serviceLocator.getService(SecurityPolicyService.class);
    }

    public MessageContextImpl(ServiceLocator serviceLocator) {
        // Supplies a fresh mutable map so that `putDiagnostic` and `addDiagnostic` can write.
        this(serviceLocator, new HashMap<>());
    }

    @Override
    public long getCreatedNanoTime() {
        return ageNano;
    }

    @Override
    public String getMessageTTL() {
        return messageTTL;
    }

    @Override
    public void setMessageTTL(String ttl) {
        messageTTL = ttl;
    }

    @Override
    public Message getMessage(FlowContext flowContext) {
        // Only four contexts map to stored messages; any other value returns null, and the error
        // message is not reachable here.
        switch (flowContext) {
            case PROXY_REQUEST:
                return proxyRequestMessage;
            case TARGET_REQUEST:
                return targetRequestMessage;
            case TARGET_RESPONSE:
                return targetResponseMessage;
            case PROXY_RESPONSE:
                return proxyResponseMessage;
            default:
                return null;
        }
    }

    @Override
    public Message getMessage() {
        // Precedence is error message, then proxy response, then target request; for example, once
        // a response exists and an error message is set, the error message is returned.
        return (getErrorMessage() != null ?
                getErrorMessage() : (getResponseMessage() == null ? getRequestMessage() : getResponseMessage()));
    }

    @Override
    public void setMessage(FlowContext flowContext, Message message) {
        // Mirrors `getMessage(FlowContext)`; unsupported contexts are ignored without error.
        switch (flowContext) {
            case PROXY_REQUEST:
                this.proxyRequestMessage = message;
                break;
            case TARGET_REQUEST:
                this.targetRequestMessage = message;
                break;
            case TARGET_RESPONSE:
                this.targetResponseMessage = message;
                break;
            case PROXY_RESPONSE:
                this.proxyResponseMessage = message;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the response message if one exists, otherwise the request message.
     */
    public void setMessage(Message message) {
        // Chooses the target the same way `getMessage()` does, minus the error check: the proxy
        // response is replaced once it exists, otherwise the target request is.
        if (getResponseMessage() == null) {
            setRequestMessage(message);
        } else {
            setResponseMessage(message);
        }
    }

    @Override
    public Message getRequestMessage() {
        // "Request" here means the target request, not the proxy request received from the client.
        return targetRequestMessage;
    }

    @Override
    public void setRequestMessage(Message request) {
        setMessage(FlowContext.TARGET_REQUEST, request);
    }

    @Override
    public Message getResponseMessage() {
        // "Response" here means the proxy response sent back to the client.
        return proxyResponseMessage;
    }

    @Override
    public void setResponseMessage(Message responseMessage) {
        setMessage(FlowContext.PROXY_RESPONSE, responseMessage);
    }

    @Override
    public Message getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(Message errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public Connection getClientConnection() {
        return clientConnection;
    }

    @Override
    public void setClientConnection(Connection connection) {
        clientConnection = connection;
    }

    @Override
    public Connection getTargetConnection() {
        return targetConnection;
    }

    @Override
    public void setTargetConnection(Connection connection) {
        targetConnection = connection;
    }

    private volatile ImmutableMap<String, String> loggingContextMap = ImmutableMap.of();

    @Override
    public void setLoggingContextInfo(String orgName, String envName, String apiProxyName, String apiProxyRev) {
        // `nullToEmpty` is needed because `ImmutableMap` rejects null values. The message and
        // tracking ids are read from the read-only copy at call time, so call this after they are
        // set and call it again if they change.
        final ImmutableMap<String, String> map = new ImmutableMap.Builder<String, String>()
                .put(MDCKeys.LOG_ORG_NAME.toString(), Strings.nullToEmpty(orgName))
                .put(MDCKeys.LOG_ENV_NAME.toString(), Strings.nullToEmpty(envName))
                .put(MDCKeys.LOG_APP_NAME.toString(), Strings.nullToEmpty(apiProxyName))
                .put(MDCKeys.LOG_APP_REVISION.toString(), Strings.nullToEmpty(apiProxyRev))
                .put(MDCKeys.LOG_MESSAGE_ID.toString(), Strings.nullToEmpty(getMessageId()))
                .put(MDCKeys.LOG_TRACKING_ID.toString(), Strings.nullToEmpty(getTrackingId()))
                .buildOrThrow();

        // Volatile write publishes the fully built map to other threads in one step.
        this.loggingContextMap = map;
    }

    @Override
    public Map<String, String> getLoggingContext() {
        return loggingContextMap;
    }

    @Override
    public void setLoggingContext() {
        // Replaces the thread's MDC only when it holds a different message id, so repeated calls
        // on a thread already set up for this message do nothing.
        final String currentId = MDCContext.copyCurrent().get(MDCKeys.LOG_MESSAGE_ID.toString());
        final String messageId = this.getMessageId();
        if (!Objects.equals(messageId, currentId)) {
            MDCContext.setMDCContext(getLoggingContext());
        }
    }

    @Override
    public void clearLoggingContext() {
        MDCContext.clearLastMDCContext();
    }

    public void setMessageFlow(MessageFlowImpl messageFlow) {
        this.messageFlow = messageFlow;
    }

    @Override
    public MessageFlowImpl getMessageFlow() {
        return messageFlow;
    }

    @Override
    public <T extends FlowInfo> T getFlowInfo(String name) {
        // Reads through `getVariable`, so a flow notification fires; a non-`FlowInfo` result falls
        // back to the read-only copy, and anything still not a `FlowInfo` becomes null.
        Object value = getVariable(name);
        if (!(value instanceof FlowInfo)) {
            value = getReadOnlyCopy(name);
        }
        return (T) (value instanceof FlowInfo ? value : null);
    }

    @Override
    public boolean addFlowInfo(FlowInfo flowInfo) {
        // `messageFlow` must be set: unlike `setVariable`, `onFlowInfoAdded` is called
        // unconditionally, even when the value was not stored.
        final boolean added = setVariable(flowInfo.getIdentifier(), flowInfo);
        messageFlow.onFlowInfoAdded(flowInfo);
        return added;
    }

    @Override
    public void removeFlowInfo(String identifier) {
        // Like `addFlowInfo`, this needs `messageFlow` set and notifies whether or not anything
        // was removed.
        removeVariable(identifier);
        this.messageFlow.onFlowInfoRemove(identifier);
    }

    @Override
    public boolean setVariable(String name, Object value) {
        // Stores first, then tells the flow the outcome; a null name or an unset flow skips the
        // notification.
        final boolean valueSet = setVariableSilently(name, value);

        if (name != null && messageFlow != null) {
            messageFlow.onVariableSet(name, value, valueSet);
        }
        return valueSet;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean setVariableSilently(String name, Object value) {

        // Kept because `name` is rebound to the sliced suffix below, while the debug log needs the
        // full name.
        final String variableName = name;

        boolean valueSet;
        if (name == null) {
            valueSet = false;
        } else {
            // Scoped variables are read-only through this path.
            if (getScopedVariable(name) != null) {
                // This is a scoped variable. This cannot be set.
                return false;
            }
            // `slice` yields null for a bare root name such as the request itself, in which case
            // the whole message is replaced by an unchecked cast; otherwise the suffix is written
            // into that message, and the write fails with false when the message is absent.
            PredefinedVariable var = PredefinedVariables.FLOW.find(name);
            if (var == PredefinedVariables.FLOW.REQUEST || var == PredefinedVariables.FLOW.TARGET_REQUEST) {
                name = var.slice(name);
                if (name == null) {
                    this.targetRequestMessage = (Message) value;
                    valueSet = true;
                } else {
                    valueSet = (this.targetRequestMessage != null && this.targetRequestMessage
                            .setVariable(name, value));
                }
            } else if (var == PredefinedVariables.FLOW.RESPONSE || var == PredefinedVariables.FLOW.CLIENT_RESPONSE) {
                name = var.slice(name);
                if (name == null) {
                    this.proxyResponseMessage = (Message) value;
                    valueSet = true;
                } else {
                    valueSet = (this.proxyResponseMessage != null && this.proxyResponseMessage
                            .setVariable(name, value));
                }
            } else if (var == PredefinedVariables.FLOW.error) {
                name = var.slice(name);
                if (name == null) {
                    this.errorMessage = (Message) value;
                    valueSet = true;
                } else {
                    valueSet = (this.errorMessage != null && this.errorMessage.setVariable(name, value));
                }
            } else if (var == PredefinedVariables.FLOW.MESSAGE) {
                name = var.slice(name);
                if (name == null) {
                    // A whole-message write goes through `setMessage(Message)`, which never
                    // touches the error message, while a property write goes to `getMessage()`,
                    // which prefers the error message when one is set.
                    this.setMessage((Message) value);
                    valueSet = true;
                } else {
                    Message message = this.getMessage();
                    valueSet = (message != null && message.setVariable(name, value));
                }
            } else if (var == PredefinedVariables.FLOW.CLIENT_REQUEST) {
                name = var.slice(name);
                if (name == null) {
                    this.proxyRequestMessage = (Message) value;
                    valueSet = true;
                } else {
                    valueSet = (this.proxyRequestMessage != null && this.proxyRequestMessage
                            .setVariable(name, value));
                }
            } else if (var == PredefinedVariables.FLOW.TARGET_RESPONSE) {
                name = var.slice(name);
                if (name == null) {
                    this.targetResponseMessage = (Message) value;
                    valueSet = true;
                } else {
                    valueSet = (this.targetResponseMessage != null && this.targetResponseMessage
                            .setVariable(name, value));
                }
            } else if (var == PredefinedVariables.FLOW.CLIENT) {  // trying to client.variable, we do not support it
                // Client-side values come from the connection and cannot be written.
                valueSet = false;
            } else if (var == PredefinedVariables.FLOW.SSL_SESSION_INFO) {
                // SSL session and execution names are stored in the root store under their full
                // name.
                valueSet = this.variables.setValue(name, value, this);
            } else if (var == PredefinedVariables.FLOW.EXECUTION) {
                valueSet = this.variables.setValue(name, value, this);
            } else if (name.startsWith(ACCESS_ENTITY) && value instanceof String) {
                valueSet = this.accessEntityVariables.setValue(name, value, this);
            } else if (name.startsWith(VAULTS)) {
                // writing to a vault is not supported
                valueSet = false;
            } else {
                valueSet = this.variables.setValue(name, value, this);
            }
        }
        // The log line uses the original full name, not the sliced suffix.
        if (this.debugLogEnabled) {
            logger.atFine().log("%s.setVariable(%s, %s) = %s",
                    this,
                    variableName,
                    value,
                    valueSet);
        }
        return valueSet;
    }


    @Override
    public <V> V callUntrusted(Callable<V> callable) {
        // With a security policy service, execution is delegated to it. Without one, the task runs
        // directly and any `Throwable` becomes null, which callers cannot tell apart from a real
        // null value.
        if(securityPolicyService!=null) {
            return securityPolicyService.callUntrusted(callable);
        } else {
            try {
                return callable.call();
            } catch (Throwable e) {
                logger.atFine().log("Unable to execute task %s ",callable);
                return null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getVariable(String name) {

        // The lookup runs inside `callUntrusted`, so without a policy service an exception during
        // lookup is returned as null.
        T value = callUntrusted(() -> getVariableSilently(name));

        // The notification carries a string form: exact `String` values as they are, masked values
        // as the placeholder, and other values through `toString` under `callUntrusted`, so a
        // throwing `toString` does not escape when no service is present.
        if (name != null && this.messageFlow != null) {
            String valueAsString;
            if (value == null) {
                valueAsString = null;
            } else if (value.getClass() == String.class) {
                valueAsString = (String) value;
            } else if (value instanceof MaskedVariableValue) {
                // masked values are reported as a placeholder
                valueAsString = MASKED_VALUE;
            } else {
                valueAsString = callUntrusted(value::toString);
            }
            messageFlow.onVariableGet(name, value, valueAsString);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getVariableSilently(String name) {
        // Saved for the debug log because the client branch rebinds `name`.
        final String variableName = name;
        Object value;
        if (name == null) {
            value = null;
        } else {
            // scoped variables take precedence
            if ((value = getScopedVariable(name)) != null) {
                return (T) value;
            }
            PredefinedVariable var = PredefinedVariables.FLOW.find(name);
            if (var == null) { // not a predefined variable
                value = this.variables.getValue(name, this);
            } else if (var == PredefinedVariables.FLOW.STATE) {
                // Returns the ordinal of the flow state as an `Integer`; it needs `messageFlow`
                // set.
                value = this.messageFlow.getState().ordinal();
            } else if (var == PredefinedVariables.FLOW.IS_ERROR) {
                // Dereferences `getExecutionContext()`, which is null while no message flow is
                // set.
                value = this.getExecutionContext().isErrorFlow();
            } else if (var == PredefinedVariables.FLOW.REQUEST || var == PredefinedVariables.FLOW.TARGET_REQUEST) {
                value = var.getMessageVariable(name, this.targetRequestMessage);
            } else if (var == PredefinedVariables.FLOW.RESPONSE || var == PredefinedVariables.FLOW.CLIENT_RESPONSE) {
                value = var.getMessageVariable(name, this.proxyResponseMessage);
            } else if (var == PredefinedVariables.FLOW.error) {
                value = var.getMessageVariable(name, this.errorMessage);
            } else if (var == PredefinedVariables.FLOW.ERROR_MESSAGE) {
                // Outside an error flow this is null; inside one, it expects a fault carrying an
                // exception.
                value = this.getExecutionContext().isErrorFlow() ?
                    this.getExecutionContext().getFault().getException().getMessage() : null;
            } else if (var == PredefinedVariables.FLOW.ERROR_STATE) {
                value = this.messageFlow.getErrorSourceState() != null ? this.messageFlow.getErrorSourceState().name() : null;
            } else if (var == PredefinedVariables.FLOW.MESSAGE) {
                // Reads from whichever message `getMessage()` picks, so the error message wins
                // when present.
                value = var.getMessageVariable(name, this.getMessage());
            } else if (var == PredefinedVariables.FLOW.CLIENT) {
                // A bare client name returns the connection itself; a suffix is read from the
                // connection, or null when there is none.
                name = var.slice(name);
                if (name == null) {
                    value = this.clientConnection;
                } else {
                    value = (this.clientConnection == null ? null : this.clientConnection.getValue(name));
                }
            } else if (var == PredefinedVariables.FLOW.SSL_SESSION_INFO) {
                value = this.variables.getValue(name, this);
            } else if (var == PredefinedVariables.FLOW.ROUTER_VARIABLE) {
                value = this.variables.getValue(name, this);
            } else if (var == PredefinedVariables.FLOW.CLIENT_REQUEST) {
                value = var.getMessageVariable(name, this.proxyRequestMessage);
            } else if (var == PredefinedVariables.FLOW.TARGET_RESPONSE) {
                value = var.getMessageVariable(name, this.targetResponseMessage);
            } else if (var == PredefinedVariables.FLOW.EXECUTION) {
                value = this.variables.getValue(name, this);
            } else if (var == PredefinedVariables.FLOW.PROPERTYSET) {
                // The property supplier receives only the sliced part of the name.
                value = propertySupplier.apply(var.slice(name));
            } else if (var == PredefinedVariables.FLOW.privateVariable) {
                // a private variable may be resolved from a property set
                PredefinedVariables.PrivateVariable privateVariable = (PredefinedVariables.PrivateVariable) var;
                // Private names that map to a property set are resolved through the supplier under
                // their translated key; others come from the root store.
                if (privateVariable.isFromPropertySet(name)) {
                    value = propertySupplier.apply(privateVariable.resolvePropertySetKey(name));
                } else {
                    value = this.variables.getValue(name, this);
                }
            } else {
                value = this.variables.getValue(name, this);
            }
            // Fallbacks use the current `name`, which the client branch may have replaced with its
            // suffix or with null; for example, `messageid` is found here when the root store
            // lacks it.
            if (value == null) {
                value = this.readOnlyVariableCopy.get(name);
            }
            // The null check on `name` is needed because the client branch can leave it null.
            if (value == null && name != null && name.startsWith(ACCESS_ENTITY)) {
                value = this.accessEntityVariables.getValue(name, this);
            }
        }

        // don't log message content
        if (this.debugLogEnabled) {
            // Names ending in `.content` are logged as a placeholder so message bodies never reach
            // the log.
            logger.atFine().log("%s.get(%s) = %s",
                    this,
                    variableName,
                    variableName != null && variableName.endsWith(".content") ? "[CONTENT]" : value);
        }

        return (T) value;
    }

    @Override
    public String getVariableAsString(String name) {
        // The flow notification happens inside `getVariable`; only the string conversion is added
        // here, guarded by `callUntrusted`.
        Object value = getVariable(name);
        if (value == null) {
            return null;
        }
        return callUntrusted(value::toString);
    }

    @Override
    public <T extends Comparable<T>> T get(String name) {
        // Comparable values are returned as they are; anything else is returned as its `toString`,
        // so the caller's `T` receives a `String`.
        Object value = getVariable(name);
        if (value instanceof Comparable) {
            //noinspection unchecked
            return (T) value;
        }
        if (value != null) {
            //noinspection unchecked
            return (T) value.toString();
        }
        return null;
    }

    @Override
    public boolean removeVariable(String name) {
        // Saved so the notification and log use the full name even though the branches work on
        // stripped suffixes.
        final String variableName = name;
        boolean removed;
        if (name == null) {
            removed = false;
        } else if (name.startsWith(REQUEST_PREFIX)) {
            removed = (this.targetRequestMessage != null && this.targetRequestMessage
                    .removeVariable(name.substring(REQUEST_PREFIX.length())));
        } else if (name.startsWith(RESPONSE_PREFIX)) {
            removed = (this.proxyResponseMessage != null && this.proxyResponseMessage
                    .removeVariable(name.substring(RESPONSE_PREFIX.length())));
        } else if (name.startsWith(MESSAGE_PREFIX)) {
            // Chooses the proxy response, else the target request, and ignores the error message
            // even though `getMessage()` prefers it.
            Message message = this.proxyResponseMessage != null ?
                    this.proxyResponseMessage : this.targetRequestMessage;
            removed = (message != null && message.removeVariable(name.substring(MESSAGE_PREFIX.length())));
        } else if (name.startsWith(ERROR_PREFIX)) {
            removed = (this.errorMessage != null && this.errorMessage.removeVariable(name.substring(ERROR_PREFIX.length())));
        } else if (name.startsWith(CLIENT_PREFIX)) {
            // `client.request.` and `client.response.` reach the proxy messages; any other
            // `client.` name is removed from the root store under its full name.
            final String suffix = name.substring(CLIENT_PREFIX.length());
            if (suffix.startsWith(REQUEST_PREFIX)) {
                removed = this.proxyRequestMessage != null && this.proxyRequestMessage.removeVariable(suffix.substring(REQUEST_PREFIX.length()));
            } else if (suffix.startsWith(RESPONSE_PREFIX)) {
                removed = this.proxyResponseMessage != null && this.proxyResponseMessage.removeVariable(suffix.substring(RESPONSE_PREFIX.length()));
            } else {
                removed = this.variables.removeValue(name);
            }
        } else if (name.startsWith(SSL_PREFIX)) {
            final String suffix = name.substring(SSL_PREFIX.length());
            if (suffix.startsWith(REQUEST_PREFIX)) {
                // Unlike the other branches, these two calls require the proxy request or response
                // to exist.
                removed = this.proxyRequestMessage.removeVariable(suffix.substring(REQUEST_PREFIX.length()));
            } else if (suffix.startsWith(RESPONSE_PREFIX)) {
                removed = this.proxyResponseMessage.removeVariable(suffix.substring(RESPONSE_PREFIX.length()));
            } else {
                removed = this.variables.removeValue(name);
            }
        } else if (name.startsWith(TARGET_PREFIX)) {
            // `target.request.` and `target.response.` reach the target messages; any other
            // `target.` name is removed from the root store.
            final String suffix = name.substring(TARGET_PREFIX.length());
            if (suffix.startsWith(REQUEST_PREFIX)) {
                removed = this.targetRequestMessage != null && this.targetRequestMessage.removeVariable(suffix.substring(REQUEST_PREFIX.length()));
            } else if (suffix.startsWith(RESPONSE_PREFIX)) {
                removed = this.targetResponseMessage != null && this.targetResponseMessage.removeVariable(suffix.substring(RESPONSE_PREFIX.length()));
            } else {
                removed = this.variables.removeValue(name);
            }
        } else if (name.startsWith(ACCESS_ENTITY.substring(0, ACCESS_ENTITY.length() - 1))) {
            removed = this.accessEntityVariables.removeValue(name);
        } else {
            removed = this.variables.removeValue(name);
        }
        if (this.messageFlow != null) {
            // Notifies the flow even when nothing was removed, passing the outcome along.
            this.messageFlow.onVariableRemove(variableName, removed);
        }
        if (this.debugLogEnabled) {
            logger.atFine().log("%s.removeVariable(%s) = %s",
                    this,
                    variableName,
                    removed);
        }

        return removed;
    }

    @Override
    public InternalExecutionContext getExecutionContext() {
        // Null until `setMessageFlow` is called, which several variable lookups above depend on.
        return messageFlow == null ? null : this.messageFlow.getExecutionContext();
    }

    @Override
    public Message createMessage(TransportMessage transportMessage) {
        // Wraps the transport message without storing it in this context; callers must place it
        // with a setter.
        return new MessageImpl(transportMessage);
    }

    @Override
    public String toString() {
        // The id comes from the read-only copy, so it prints as null until `messageid` is set;
        // debug logs above use this string.
        final String messageid = getMessageId();
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) +
                " MessageId=" + messageid;
    }

    /**
     * See {@link MessageContext#dispatchToDebugService(com.quavifen.debug.spi.Point)}.
     */
    @Override
    public void dispatchToDebugService(Point debugPoint) {
        // Pending debug points are sent before this one so the debug service receives them in
        // order; needs `messageFlow` set.
        messageFlow.dispatchDebugPointsToDebugService();
        messageFlow.dispatchToDebugService(debugPoint);
    }

    @Override
    public Expression getSavedTreeExpression() {
        return expression;
    }

    @Override
    public void setPropertyResolver(Function<String, String> propertySupplier) {
        // Supplies values for the property-set and private-variable branches of
        // `getVariableSilently`.
        this.propertySupplier = propertySupplier;
    }

    /**
     * Caches a parsed expression for later retrieval through `getSavedTreeExpression`.
     */
    public void saveTreeExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public RevisionIdentifier getIdentifier() {
        return this.applicationIdentifier;
    }

    @Override
    public void setIdentifier(RevisionIdentifier applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    @Override
    public PublishedVariables getPublishedVariables() {
        return this.publishedVariables;
    }

    @Override
    public InternalVariables getInternalVariables() {
        return this.internalVariables;
    }

    public long expiresIn() {
        if (!(expiryTimer.isEnabled())) {
            // this signifies absence of a TTL.
            return -1;
        }
        // Otherwise returns the milliseconds the timer reports as remaining.
        return expiryTimer.timeToExpiryInMillis();
    }

    public void setExpiry(ExpiryTimer expiryTimer) {
        // Null is replaced with the disabled timer so `expiresIn` never dereferences null.
        this.expiryTimer = expiryTimer != null ? expiryTimer : ExpiryTimer.DISABLED_TIMER;
    }

    public ExpiryTimer getExpiry() {
        return this.expiryTimer;
    }

    @Override
    public Object getInternalVariable(String name) {
        // Internal variables live apart from flow variables and cannot be reached through
        // `getVariable`.
        return internalVariables.get(name);
    }

    @Override
    public Object removeInternalVariable(String name) {
        return internalVariables.remove(name);
    }

    @Override
    public void setInternalVariable(String name, Object value) {
        internalVariables.put(name, value);
    }

    @Override
    public Object getReadOnlyCopy(String name) {
        return readOnlyVariableCopy.get(name);
    }

    @Override
    public void setReadOnlyCopy(String name, Object value) {
        // Writes only the fallback copy; the root store is left unchanged.
        readOnlyVariableCopy.put(name, value);
    }

    @Override
    public boolean setVariableAndReadOnlyCopy(String name, Object value) {
        // Writes the read-only copy before the live variable. Returns true whatever `setVariable`
        // reported, and the extra `DebuggableFlowInfo` notification needs `messageFlow` set.
        readOnlyVariableCopy.put(name, value);
        setVariable(name, value);
        if (value instanceof DebuggableFlowInfo) {
            messageFlow.onFlowInfoAdded((FlowInfo) value);
        }
        return true;
    }

    @Override
    public String getTrackingId() {
        // Both ids are read only from the read-only copy, never from the routed stores.
        return (String) getReadOnlyCopy("trackingid");
    }

    @Override
    public String getMessageId() {
        return (String) getReadOnlyCopy("messageid");
    }

    @Override
    public Object getScopedVariable(String name) {
        // Returns null when no scoped map has been set.
        if (scopedVariables != null) {
            return scopedVariables.getVariable(name);
        }
        return null;
    }

    @Override
    public void setScopedVariableMap(ScopedVariables map) {
        scopedVariables = map;
    }

    @Override
    public ScopedVariables getScopedVariableMap() {
        return scopedVariables;
    }

    public void addTargetStatus(TargetStatus targetStatusBean) {
        // Relies on the `TargetStatistics` stored by the constructor under this key.
        TargetStatistics targetStatistics = (TargetStatistics) getInternalVariable("internal.variable.target.statistics");
        targetStatistics.add(targetStatusBean);
    }

    /**
     * Synchronized so that two first calls cannot each install a new list and lose one validator.
     */
    public synchronized void addValidator(Validator validator) {
        // Identity comparison with the shared sentinel, which must never be modified.
        if (validators == EMPTY_VALIDATOR) {
            validators = new CopyOnWriteArrayList<>();
        }
        validators.add(validator);
    }

    public List<Validator> getValidators() {
        // Read-only view; once the copy-on-write list is installed, iteration works on a snapshot.
        return Collections.unmodifiableList(validators);
    }

    @Override
    public void close() {
        // Marks completion first, then tears down the target connection's context, deregisters the
        // instance and finalizes diagnostics.
        this.completed = true;
        if (targetConnection != null) {
            this.targetConnection.destroyContext();
        }
        ActiveMessageContexts.remove(this);
        processingCompleted();
    }

    @Override
    public boolean completed() {
        return completed;
    }

    @Override
    public void addStepStartExecutionData(String step, String caller) {
        if (this.messageDiagnosticsInfo == null) {
            // Created on the first step with the message id current at that moment.
            this.messageDiagnosticsInfo = new MessageDiagnosticsInfo(getMessageId());
        }
        this.messageDiagnosticsInfo.addNewExecution(step, Thread.currentThread().getName(), caller);
    }

    @Override
    public void appendStepData(String caller) {
        if (this.messageDiagnosticsInfo!=null) {
            // Needs a prior `addStepStartExecutionData`; without one, only a warning is logged.
            this.messageDiagnosticsInfo.appendExecutionData(Thread.currentThread().getName(), caller);
        } else {
            logger.atWarning().log("messageDiagnosticsInfo not found for message context %s", getMessageId());
        }
    }

    @Override
    public void addStepEndExecutionData(boolean isSuccess, String caller) {
        if (this.messageDiagnosticsInfo != null) {
            // Same precondition as `appendStepData`: without a started step, only a warning is
            // logged.
            this.messageDiagnosticsInfo.executionCompleted(Thread.currentThread().getName(), isSuccess, caller);
        } else {
            logger.atWarning().log("messageDiagnosticsInfo not found for message context %s", getMessageId());
        }
    }

    @Override
    public MessageDiagnosticsInfo getStepExecutionData() {
        return this.messageDiagnosticsInfo;
    }

    @Override
    public void processingCompleted() {
        // no diagnostics info exists if no step was ever started
        if (messageDiagnosticsInfo != null) {
            messageDiagnosticsInfo.messageProcessingFinished();
        }
    }

    @Override
    public void dispose() {
        // Each registered disposable is disposed once, then the list is cleared so a second
        // `dispose` call does not repeat them.
        for (Disposable disposable : disposables){
            disposable.dispose();
        }
        this.disposables.clear();
    }

    public void addDisposable(Disposable disposable){
        // Safe to call from another thread while `dispose` is iterating, because the list is
        // copy-on-write.
        this.disposables.add(disposable);
    }
}
