/*
 * Builds one fixed tree of predefined flow variables, where each node is created with its parent,
 * a name, a datatype, a visibility and a read/write access. The root Flow object is created once,
 * as the interface constant FLOW. Its field initializers create the top-level children with this
 * as parent, and the nested classes' constructors create their own children in turn, so the whole
 * tree exists once FLOW is initialized. Shared shapes, such as the message layout and the
 * connection layout, are defined once as classes and then instantiated under several parents. The
 * other interface constants alias subtrees of FLOW for shorter access, and two strings compose
 * per-step timing variable names.
 */
package com.quavifen.flow;

/**
 * Fields of a Java interface are implicitly public static final, and nested classes are implicitly
 * static. Every constant here is therefore a single shared object, initialized in textual order
 * when the interface is first used.
 */
public interface PredefinedVariables {
    /**
     * Root of the tree, built through a four-argument super overload that takes a null parent and
     * no name. Its children are instance fields, so they are built after the super call, in
     * declaration order. Each child receives this as parent while Flow's constructor is still
     * running, so a child constructor that read a sibling field declared further down would see
     * null.
     */
    class Flow extends PredefinedVariable {
        protected Flow() {
            super(null, Datatype.OBJECT, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        }

        /**
         * Each child's visibility is passed explicitly rather than taken from the parent. STATE is
         * ALWAYS even though the root itself is PROXY_REQUEST.
         */
        public final PredefinedVariable STATE = new PredefinedVariable(this, "state", Datatype.INTEGER, Visibility.ALWAYS, Access.READ_ONLY);
        /**
         * The name string carries its own dot. This BOOLEAN node is separate from
         * EXECUTION.IS_ERROR, which is an INTEGER under a different parent.
         */
        public final PredefinedVariable IS_ERROR = new PredefinedVariable(this, "is.error", Datatype.BOOLEAN, Visibility.ALWAYS, Access.READ_ONLY);
        /**
         * Declared with its concrete type Request, so callers can write FLOW.REQUEST.HEADERS
         * directly. RESPONSE, MESSAGE and the client and target messages below are declared as
         * PredefinedVariable, so reaching their message children needs a cast even though those
         * children exist.
         */
        public final Request REQUEST = new Request(this, "request");
        /**
         * The two-argument Response constructor gives this whole message subtree TARGET_RESPONSE
         * visibility.
         */
        public final PredefinedVariable RESPONSE = new Response(this, "response");
        /**
         * ERROR_MESSAGE is writable while ERROR_STATE is read-only. Both are visible only in
         * ERROR.
         */
        public final PredefinedVariable ERROR_MESSAGE = new PredefinedVariable(this, "error.message", Datatype.STRING, Visibility.ERROR, Access.READ_WRITE);
        public final PredefinedVariable ERROR_STATE = new PredefinedVariable(this, "error.state", Datatype.STRING, Visibility.ERROR, Access.READ_ONLY);
        public final PredefinedVariable MESSAGE = new Message(this, "message");
        /**
         * Each Request or Response instance builds its own full copy of the message subtree.
         * client.request and target.request therefore share no child nodes with request.
         */
        public final PredefinedVariable CLIENT_REQUEST = new Request(this, "client.request");
        public final PredefinedVariable CLIENT_RESPONSE = new Response(this, "client.response");
        /**
         * Both visibilities are PROXY_REQUEST, so the client connection node and all of its
         * children use one visibility. TARGET below splits it in two.
         */
        public final ConnectionVariable CLIENT = new ConnectionVariable(this, "client", Visibility.PROXY_REQUEST, Visibility.PROXY_REQUEST);
        public final PredefinedVariable TARGET_REQUEST = new Request(this, "target.request");
        public final PredefinedVariable TARGET_RESPONSE = new Response(this, "target.response");
        /**
         * The interface alias SSL refers to this same object under a shorter name.
         */
        public final SSLVariable SSL_SESSION_INFO = new SSLVariable(this);
        public final RouterVariable ROUTER_VARIABLE = new RouterVariable(this);
        /**
         * TargetVariable passes TARGET_REQUEST for itself and TARGET_RESPONSE for its inherited
         * connection children. See ConnectionVariable for how the two are applied.
         */
        public final TargetVariable TARGET = new TargetVariable(this);
        public final ProxyVariable PROXY = new ProxyVariable(this);
        public final ExecutionVariable EXECUTION = new ExecutionVariable(this);
        /**
         * PrivateVariable.resolvePropertySetKey reaches this exact node through FLOW.PROPERTYSET,
         * so it must stay a field of Flow under that name.
         */
        public final PropertySet PROPERTYSET = new PropertySet(this, "propertyset");
        /**
         * PredefinedVariableError reuses the full message layout, but puts the node and all its
         * children under ERROR instead of TARGET_RESPONSE.
         */
        public final PredefinedVariable error = new PredefinedVariableError(this, "error");
        /**
         * The prefix literal "private.propertyset." in isFromPropertySet matches the name
         * "private" given here followed by "propertyset" given above. Changing either name string
         * would not update that literal.
         */
        public final PrivateVariable privateVariable = new PrivateVariable(this, "private");
    }

    /**
     * FLOW must stay above the aliases. Interface fields are initialized in textual order, so an
     * alias declared before it would dereference a null FLOW and throw NullPointerException during
     * interface initialization.
     */
    Flow FLOW = new Flow();
    /**
     * Each alias holds the same object as the matching FLOW field, not a copy, so PROXY ==
     * FLOW.PROXY is true.
     */
    ProxyVariable PROXY = FLOW.PROXY;
    TargetVariable TARGET = FLOW.TARGET;
    ConnectionVariable CLIENT = FLOW.CLIENT;
    SSLVariable SSL = FLOW.SSL_SESSION_INFO;
    RouterVariable ROUTER_VARIABLE = FLOW.ROUTER_VARIABLE;
    ExecutionVariable EXECUTION = FLOW.EXECUTION;

    /** Prefix for contextual variable names of each
     * step's time-taken metric. Usage:
     *
     *    String stepTimeTakenVar = STEP_TIME_TAKEN_VAR_PREFIX + policyName + STEP_TIME_TAKEN_VAR_SUFFIX;
     */
    String STEP_TIME_TAKEN_VAR_PREFIX = "apigee.metrics.policy.";
    /**
     * The prefix ends with a dot and the suffix starts with one, so the policy name sits between
     * two dots. For a policy named Quota, the full name is the prefix followed by Quota.timeTaken.
     */
    String STEP_TIME_TAKEN_VAR_SUFFIX = ".timeTaken";

    /**
     * Shared message layout used by requests, responses, messages, errors, the private node and
     * property sets. The node is a READ_WRITE MESSAGE, and every child receives the same
     * visibleVariables, so one Visibility value governs the whole subtree.
     */
    class AbstractMessage extends PredefinedVariable {
        protected AbstractMessage(PredefinedVariable parent, String name, Visibility visibleVariables) {
            super(parent, name, Datatype.MESSAGE, visibleVariables, Access.READ_WRITE);
            // The children are assigned in the constructor, not in field initializers, because
            // they need the visibleVariables argument. As final fields, each must be assigned
            // exactly once here.
            VERSION = new PredefinedVariable(this, "version", Datatype.STRING, visibleVariables, Access.READ_WRITE);
            CONTENT = new PredefinedVariable(this, "content", Datatype.STRING, visibleVariables, Access.READ_WRITE);
            FORMSTRING = new PredefinedVariable(this, "formstring", Datatype.STRING, visibleVariables, Access.READ_WRITE);
            // TRANSPORT_ID is the only read-only scalar child, while version, content and
            // formstring are writable.
            TRANSPORT_ID = new PredefinedVariable(this, "transportid", Datatype.STRING, visibleVariables, Access.READ_ONLY);
            // Headers, query parameters and form parameters each come as a pair. One node is a
            // read-only Entries with count and names; the other is a writable Entry whose
            // placeholder child holds the individual values.
            HEADERS = new Entries(this, "headers", visibleVariables);
            HEADER = new Entry(this, "header", visibleVariables);
            QUERYPARAMS = new Entries(this, "queryparams", visibleVariables);
            QUERYPARAM = new Entry(this, "queryparam", visibleVariables);
            FORMPARAMS = new Entries(this, "formparams", visibleVariables);
            FORMPARAM = new Entry(this, "formparam", visibleVariables);
        }

        public final PredefinedVariable VERSION;
        public final PredefinedVariable CONTENT;
        public final PredefinedVariable FORMSTRING;
        public final PredefinedVariable TRANSPORT_ID;
        public final Entries HEADERS;
        public final Entry HEADER;
        public final Entries QUERYPARAMS;
        public final Entry QUERYPARAM;
        public final Entries FORMPARAMS;
        public final Entry FORMPARAM;
    }

    /**
     * Adds nothing to AbstractMessage except fixing the visibility to ALWAYS.
     */
    class Request extends AbstractMessage {

        public Request(PredefinedVariable parent, String name) {
            super(parent, name, Visibility.ALWAYS);
        }
    }

    /**
     * Same layout and ALWAYS visibility as Request. It is a distinct class, so instanceof checks
     * can tell the two apart.
     */
    class Message extends AbstractMessage {

        public Message(PredefinedVariable parent, String name) {
            super(parent, name, Visibility.ALWAYS);
        }
    }

    /**
     * The two-argument constructor defaults the visibility to TARGET_RESPONSE. The three-argument
     * one lets subclasses such as PredefinedVariableError choose another.
     */
    class Response extends AbstractMessage {

        public Response(PredefinedVariable parent, String name) {
            super(parent, name, Visibility.TARGET_RESPONSE);
        }

        public Response(PredefinedVariable parent, String name, Visibility visibility) {
            super(parent, name, visibility);
        }
    }

    /**
     * Its protected constructor always passes Visibility.ERROR through Response's three-argument
     * constructor.
     */
    class PredefinedVariableError extends Response {

        protected PredefinedVariableError(PredefinedVariable parent, String name) {
            super(parent, name, Visibility.ERROR);
        }
    }

    /**
     * Built as a full message subtree with ALWAYS visibility, plus two helpers for names that
     * point into the property set.
     */
    class PrivateVariable extends AbstractMessage {

        protected PrivateVariable(PredefinedVariable parent, String name) {
            super(parent, name, Visibility.ALWAYS);
        }

        /**
         * "private.propertyset.timeout" returns true and "private.token" returns false. The test
         * is case-sensitive, and a null name throws NullPointerException.
         */
        public boolean isFromPropertySet(String name) {
            return name.startsWith("private.propertyset.");
        }

        /**
         * Passes the name through this node's slice, then hands that result to slice on the shared
         * property-set node taken from FLOW. What each slice keeps is defined in
         * PredefinedVariable.
         */
        public String resolvePropertySetKey(String name) {
            return PredefinedVariables.FLOW.PROPERTYSET.slice(slice(name));
        }
    }

    /**
     * Property sets get the full message layout with ALWAYS visibility, so they have their own
     * headers, parameters and content children.
     */
    class PropertySet extends AbstractMessage {

        public PropertySet(PredefinedVariable parent, String name) {
            super(parent, name, Visibility.ALWAYS);
        }
    }

    /**
     * Read-only collection view with two children: COUNT, an integer, and NAMES, a collection.
     * Both share the parent's visibility.
     */
    class Entries extends PredefinedVariable {
        public Entries(PredefinedVariable parent, String name, Visibility visibleVariables) {
            super(parent, name, Datatype.OBJECT, visibleVariables, Access.READ_ONLY);
            COUNT = new PredefinedVariable(this, "count", Datatype.INTEGER, visibleVariables, Access.READ_ONLY);
            NAMES = new PredefinedVariable(this, "names", Datatype.COLLECTION, visibleVariables, Access.READ_ONLY);
        }

        public final PredefinedVariable COUNT;
        public final PredefinedVariable NAMES;
    }

    /**
     * The writable per-item counterpart of Entries. Its only child is the placeholder NamedEntry.
     */
    class Entry extends PredefinedVariable {
        public Entry(PredefinedVariable parent, String name, Visibility visibleVariables) {
            super(parent, name, Datatype.OBJECT, visibleVariables, Access.READ_WRITE);
            NAME = new NamedEntry(this, visibleVariables);
        }

        public final NamedEntry NAME;
    }

    /**
     * Its name is the literal "{name}", so each Entry gets one placeholder node. No node is
     * created for each actual header or parameter name. The node is a writable STRING with a
     * read-only VALUES subtree beneath it.
     */
    class NamedEntry extends PredefinedVariable {
        public NamedEntry(PredefinedVariable parent, Visibility visibleVariables) {
            super(parent, "{name}", Datatype.STRING, visibleVariables, Access.READ_WRITE);
            VALUES = new Values(this, visibleVariables);
        }

        public final Values VALUES;
    }

    /**
     * Read-only COLLECTION with a count, an "{index}" placeholder typed INTEGER, and a STRING
     * child. All three use the parent's visibility.
     */
    class Values extends PredefinedVariable {

        public Values(PredefinedVariable parent, Visibility visibleVariables) {
            super(parent, "values", Datatype.COLLECTION, visibleVariables, Access.READ_ONLY);
            COUNT = new PredefinedVariable(this, "count", Datatype.INTEGER, visibleVariables, Access.READ_ONLY);
            INDEX = new PredefinedVariable(this, "{index}", Datatype.INTEGER, visibleVariables, Access.READ_ONLY);
            STRING = new PredefinedVariable(this, "string", Datatype.STRING, visibleVariables, Access.READ_ONLY);
        }

        public final PredefinedVariable COUNT;
        public final PredefinedVariable INDEX;
        public final PredefinedVariable STRING;
    }

    /**
     * ConnectionVariable's constructor runs first, so the inherited connection children exist
     * before NAME and the fields below are built. Every field here is TARGET_REQUEST except
     * RESPONSE, which is TARGET_RESPONSE.
     */
    class TargetVariable extends ConnectionVariable {

        protected TargetVariable(PredefinedVariable parent) {
            super(parent, "target", Visibility.TARGET_REQUEST, Visibility.TARGET_RESPONSE);
        }
        public final PredefinedVariable NAME = new PredefinedVariable(this, "name", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable BASEPATH = new PredefinedVariable(this, "basepath", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable BASEPATH_WITH_QUERY = new PredefinedVariable(this, "basepath.with.query", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_ONLY);
        /**
         * URL, EVALUATED_URL, EXPECTED_CN, the two copy flags and header.host are writable. NAME
         * and the basepath fields are read-only.
         */
        public final PredefinedVariable URL = new PredefinedVariable(this, "url", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_WRITE);
        public final PredefinedVariable EVALUATED_URL = new PredefinedVariable(this, "evaluated.url", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_WRITE);
        public final PredefinedVariable EXPECTED_CN = new PredefinedVariable(this, "expectedcn", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_WRITE);
        public final PredefinedVariable COPY_PATHSUFFIX = new PredefinedVariable(this, "copy.pathsuffix", Datatype.BOOLEAN, Visibility.TARGET_REQUEST, Access.READ_WRITE);
        public final PredefinedVariable COPY_QUERYPARAMS = new PredefinedVariable(this, "copy.queryparams", Datatype.BOOLEAN, Visibility.TARGET_REQUEST, Access.READ_WRITE);
        /**
         * These are plain MESSAGE-typed leaves with no headers or parameter children, unlike
         * FLOW.TARGET_REQUEST, which is a full Request subtree.
         */
        public final PredefinedVariable REQUEST = new PredefinedVariable(this, "request", Datatype.MESSAGE, Visibility.TARGET_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable RESPONSE = new PredefinedVariable(this, "response", Datatype.MESSAGE, Visibility.TARGET_RESPONSE, Access.READ_ONLY);
        public final PredefinedVariable headerHost = new PredefinedVariable(this, "header.host", Datatype.STRING, Visibility.TARGET_REQUEST, Access.READ_WRITE);
    }

    /**
     * Every field here is PROXY_REQUEST and READ_ONLY, including URL. Under TARGET, URL is
     * writable.
     */
    class ProxyVariable extends PredefinedVariable {
        protected ProxyVariable(PredefinedVariable parent) {
            super(parent, "proxy", Datatype.OBJECT, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        }
        public final PredefinedVariable NAME = new PredefinedVariable(this, "name", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable BASEPATH = new PredefinedVariable(this, "basepath", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable PATHSUFFIX = new PredefinedVariable(this, "pathsuffix", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable URL = new PredefinedVariable(this, "url", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_IP = new PredefinedVariable(this, "client.ip", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable REQUEST = new PredefinedVariable(this, "request", Datatype.MESSAGE, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable RESPONSE = new PredefinedVariable(this, "response", Datatype.MESSAGE, Visibility.PROXY_REQUEST, Access.READ_ONLY);
    }

    /**
     * All 37 children are STRING, PROXY_REQUEST and READ_ONLY, including the validity start and
     * end, which MessageMetricsVariable types as DATE instead. The server and client groups mirror
     * each other name for name.
     */
    class SSLVariable extends PredefinedVariable {
        protected SSLVariable(PredefinedVariable parent) {
            super(parent, "ssl", Datatype.OBJECT, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        }
        public final PredefinedVariable PROTOCOL = new PredefinedVariable(this, "protocol", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SESSION_ID = new PredefinedVariable(this, "session.id", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CIPHER = new PredefinedVariable(this, "cipher", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_M_VERSION = new PredefinedVariable(this, "server.m.version", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_M_SERIAL = new PredefinedVariable(this, "server.m.serial", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_I_DN = new PredefinedVariable(this, "server.i.dn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_I_DN_CN = new PredefinedVariable(this, "server.i.dn.cn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_I_DN_C = new PredefinedVariable(this, "server.i.dn.c", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_I_DN_O = new PredefinedVariable(this, "server.i.dn.o", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_I_DN_L = new PredefinedVariable(this, "server.i.dn.l", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_S_DN = new PredefinedVariable(this, "server.s.dn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_S_DN_CN = new PredefinedVariable(this, "server.s.dn.cn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_S_DN_C = new PredefinedVariable(this, "server.s.dn.c", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_S_DN_O = new PredefinedVariable(this, "server.s.dn.o", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_S_DN_L = new PredefinedVariable(this, "server.s.dn.l", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_V_START = new PredefinedVariable(this, "server.v.start", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_V_END  = new PredefinedVariable(this, "server.v.end", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_V_REMAIN  = new PredefinedVariable(this, "server.v.remain", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_A_SIG  = new PredefinedVariable(this, "server.a.sig", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable SERVER_A_KEY  = new PredefinedVariable(this, "server.a.key", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_M_VERSION = new PredefinedVariable(this, "client.m.version", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_M_SERIAL = new PredefinedVariable(this, "client.m.serial", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_I_DN = new PredefinedVariable(this, "client.i.dn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_I_DN_CN = new PredefinedVariable(this, "client.i.dn.cn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_I_DN_O = new PredefinedVariable(this, "client.i.dn.o", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_I_DN_C = new PredefinedVariable(this, "client.i.dn.c", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_I_DN_L = new PredefinedVariable(this, "client.i.dn.l", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_S_DN = new PredefinedVariable(this, "client.s.dn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_S_DN_CN = new PredefinedVariable(this, "client.s.dn.cn", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_S_DN_O = new PredefinedVariable(this, "client.s.dn.o", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_S_DN_C = new PredefinedVariable(this, "client.s.dn.c", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_S_DN_L = new PredefinedVariable(this, "client.s.dn.l", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_V_START  = new PredefinedVariable(this, "client.v.start", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_V_END  = new PredefinedVariable(this, "client.v.end", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_V_REMAIN = new PredefinedVariable(this, "client.v.remain", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_A_SIG  = new PredefinedVariable(this, "client.a.sig", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
        public final PredefinedVariable CLIENT_A_KEY  = new PredefinedVariable(this, "client.a.key", Datatype.STRING, Visibility.PROXY_REQUEST, Access.READ_ONLY);
    }

    /**
     * Object node visible in ALWAYS with a single read-only uuid child.
     */
    class RouterVariable extends PredefinedVariable {
        protected RouterVariable(PredefinedVariable parent) {
            super(parent, "router", Datatype.OBJECT, Visibility.ALWAYS, Access.READ_ONLY);
        }
        public final PredefinedVariable UUID = new PredefinedVariable(this, "uuid", Datatype.STRING, Visibility.ALWAYS, Access.READ_ONLY);
    }

    /**
     * Takes two visibilities. The node itself and DURATION use visibility, while every other child
     * uses childVisibility. For TARGET that puts the node and duration under TARGET_REQUEST and
     * host, port and the rest under TARGET_RESPONSE; for CLIENT both are PROXY_REQUEST.
     */
    class ConnectionVariable extends PredefinedVariable {
        protected ConnectionVariable(PredefinedVariable parent, String name, Visibility visibility, Visibility childVisibility) {
            super(parent, name, Datatype.OBJECT, visibility, Access.READ_ONLY);
            SSL_ENABLED = new PredefinedVariable(this, "ssl.enabled", Datatype.BOOLEAN, childVisibility, Access.READ_ONLY);
            SCHEME = new PredefinedVariable(this, "scheme", Datatype.STRING, childVisibility, Access.READ_ONLY);
            HOST = new PredefinedVariable(this, "host", Datatype.STRING, childVisibility, Access.READ_ONLY);
            IP = new PredefinedVariable(this, "ip", Datatype.STRING, childVisibility, Access.READ_ONLY);
            PORT = new PredefinedVariable(this, "port", Datatype.INTEGER, childVisibility, Access.READ_ONLY);
            SERVER_IP = new PredefinedVariable(this, "server.ip", Datatype.STRING, childVisibility, Access.READ_ONLY);
            SERVER_PORT = new PredefinedVariable(this, "server.port", Datatype.INTEGER, childVisibility, Access.READ_ONLY);
            CN = new PredefinedVariable(this, "cn", Datatype.STRING, childVisibility, Access.READ_ONLY);
            ORGANIZATION_UNIT  = new PredefinedVariable(this, "organization.unit", Datatype.STRING, childVisibility, Access.READ_ONLY);
            ORGANIZATION = new PredefinedVariable(this, "organization", Datatype.STRING, childVisibility, Access.READ_ONLY);
            LOCALITY = new PredefinedVariable(this, "locality", Datatype.STRING, childVisibility, Access.READ_ONLY);
            STATE = new PredefinedVariable(this, "state", Datatype.STRING, childVisibility, Access.READ_ONLY);
            COUNTRY = new PredefinedVariable(this, "country", Datatype.STRING, childVisibility, Access.READ_ONLY);
            EMAIL_ADDRESS = new PredefinedVariable(this, "email.address", Datatype.STRING, childVisibility, Access.READ_ONLY);
            // RECEIVED and SENT each build a full MessageMetricsVariable, so every connection
            // carries two separate sets of seven metric children.
            RECEIVED = new MessageMetricsVariable(this, "received", childVisibility);
            SENT = new MessageMetricsVariable(this, "sent", childVisibility);
            // The only child given the outer visibility rather than childVisibility, typed LONG.
            DURATION = new PredefinedVariable(this, "duration", Datatype.LONG, visibility, Access.READ_ONLY);
            local = new PredefinedVariable(this, "local", Datatype.BOOLEAN, childVisibility, Access.READ_ONLY);
        }
        public final PredefinedVariable SSL_ENABLED;
        public final PredefinedVariable SCHEME;
        public final PredefinedVariable HOST;
        public final PredefinedVariable IP;
        public final PredefinedVariable PORT;
        public final PredefinedVariable SERVER_IP;
        public final PredefinedVariable SERVER_PORT;
        public final PredefinedVariable CN;
        public final PredefinedVariable ORGANIZATION_UNIT;
        public final PredefinedVariable ORGANIZATION;
        public final PredefinedVariable LOCALITY;
        public final PredefinedVariable STATE;
        public final PredefinedVariable COUNTRY;
        public final PredefinedVariable EMAIL_ADDRESS;
        public final MessageMetricsVariable RECEIVED;
        public final MessageMetricsVariable SENT;
        public final PredefinedVariable DURATION;
        public final PredefinedVariable local;
    }

    /**
     * Pairs LONG timestamps with DATE times for the plain, start and end points, plus a LONG
     * content length. All seven children are read-only and use the visibility passed in.
     */
    class MessageMetricsVariable extends PredefinedVariable {
        protected MessageMetricsVariable(PredefinedVariable parent, String name, Visibility childVisibility) {
            super(parent, name, Datatype.OBJECT, childVisibility, Access.READ_ONLY);
            CONTENT_LENGTH = new PredefinedVariable(this, "content.length", Datatype.LONG, childVisibility, Access.READ_ONLY);
            TIMESTAMP = new PredefinedVariable(this, "timestamp", Datatype.LONG, childVisibility, Access.READ_ONLY);
            TIME = new PredefinedVariable(this, "time", Datatype.DATE, childVisibility, Access.READ_ONLY);
            START_TIMESTAMP = new PredefinedVariable(this, "start.timestamp", Datatype.LONG, childVisibility, Access.READ_ONLY);
            START_TIME = new PredefinedVariable(this, "start.time", Datatype.DATE, childVisibility, Access.READ_ONLY);
            END_TIMESTAMP = new PredefinedVariable(this, "end.timestamp", Datatype.LONG, childVisibility, Access.READ_ONLY);
            END_TIME = new PredefinedVariable(this, "end.time", Datatype.DATE, childVisibility, Access.READ_ONLY);
        }
        public final PredefinedVariable CONTENT_LENGTH;
        public final PredefinedVariable TIMESTAMP;
        public final PredefinedVariable TIME;
        public final PredefinedVariable START_TIMESTAMP;
        public final PredefinedVariable START_TIME;
        public final PredefinedVariable END_TIMESTAMP;
        public final PredefinedVariable END_TIME;
    }

    /**
     * The name is passed as one string containing dots, not built from nested nodes. The fault
     * flags below are typed INTEGER, not BOOLEAN.
     */
    class ExecutionVariable extends PredefinedVariable {
        protected ExecutionVariable(PredefinedVariable parent) {
            super(parent, "apigee.edge.execution", Datatype.OBJECT, Visibility.ALWAYS, Access.READ_ONLY);
        }
        public final PredefinedVariable FAULT_CODE = new PredefinedVariable(this, "fault_code", Datatype.STRING, Visibility.ALWAYS, Access.READ_ONLY);
        /**
         * Typed INTEGER, like the other is_ flags here, while Flow.IS_ERROR is a BOOLEAN.
         */
        public final PredefinedVariable IS_APIGEE_FAULT = new PredefinedVariable(this, "is_apigee_fault", Datatype.INTEGER, Visibility.ALWAYS, Access.READ_ONLY);
        public final PredefinedVariable IS_POLICY_ERROR = new PredefinedVariable(this, "is_policy_error", Datatype.INTEGER, Visibility.ALWAYS, Access.READ_ONLY);
        public final PredefinedVariable IS_TARGET_ERROR = new PredefinedVariable(this, "is_target_error", Datatype.INTEGER, Visibility.ALWAYS, Access.READ_ONLY);
        public final PredefinedVariable IS_ERROR = new PredefinedVariable(this, "is_error", Datatype.INTEGER, Visibility.ALWAYS, Access.READ_ONLY);
        public final PredefinedVariable FAULT_POLICY_NAME = new PredefinedVariable(this, "fault_policy_name", Datatype.STRING, Visibility.ALWAYS, Access.READ_ONLY);
        public final PredefinedVariable FAULT_FLOW_NAME = new PredefinedVariable(this, "fault_flow_name", Datatype.STRING, Visibility.ALWAYS, Access.READ_ONLY);
        public final PredefinedVariable FAULT_FLOW_STATE = new PredefinedVariable(this, "fault_flow_state", Datatype.STRING, Visibility.ALWAYS, Access.READ_ONLY);

        /** Time taken during the execution. */
        public final PredefinedVariable METRICS = new PredefinedVariable(this, "metrics", Datatype.LONG, Visibility.ALWAYS, Access.READ_ONLY);
    }
}
