/*
 * A flow info under the identifier "ssl" that stores SSL session values of any type by name. Each
 * name can be set once and never removed. listVariables always reports the fixed list of complete
 * names taken from PredefinedVariables.SSL, whatever is actually stored.
 */
package com.quavifen.flow;

import com.quavifen.flow.message.MessageContext;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSLSessionInfo extends DebuggableFlowInfo implements MutableFlowInfo {
    public static final String IDENTIFIER="ssl";
    private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
    /**
     * Built once when the class loads: three session entries, then a server group, then a client
     * group. The array order is the order listVariables reports.
     */
    private static final String[] VARIABLES = new String[] {
            PredefinedVariables.SSL.PROTOCOL.completeName(),
            PredefinedVariables.SSL.SESSION_ID.completeName(),
            PredefinedVariables.SSL.CIPHER.completeName(),

            PredefinedVariables.SSL.SERVER_M_VERSION.completeName(),
            PredefinedVariables.SSL.SERVER_M_SERIAL.completeName(),
            PredefinedVariables.SSL.SERVER_I_DN.completeName(),
            PredefinedVariables.SSL.SERVER_I_DN_CN.completeName(),
            PredefinedVariables.SSL.SERVER_I_DN_C.completeName(),
            PredefinedVariables.SSL.SERVER_I_DN_O.completeName(),
            PredefinedVariables.SSL.SERVER_I_DN_L.completeName(),
            PredefinedVariables.SSL.SERVER_S_DN.completeName(),
            PredefinedVariables.SSL.SERVER_S_DN_CN.completeName(),
            PredefinedVariables.SSL.SERVER_S_DN_C.completeName(),
            PredefinedVariables.SSL.SERVER_S_DN_O.completeName(),
            PredefinedVariables.SSL.SERVER_S_DN_L.completeName(),
            PredefinedVariables.SSL.SERVER_V_START.completeName(),
            PredefinedVariables.SSL.SERVER_V_END.completeName(),
            PredefinedVariables.SSL.SERVER_V_REMAIN.completeName(),
            PredefinedVariables.SSL.SERVER_A_SIG.completeName(),
            PredefinedVariables.SSL.SERVER_A_KEY.completeName(),

            PredefinedVariables.SSL.CLIENT_M_VERSION.completeName(),
            PredefinedVariables.SSL.CLIENT_M_SERIAL.completeName(),
            PredefinedVariables.SSL.CLIENT_I_DN.completeName(),
            PredefinedVariables.SSL.CLIENT_I_DN_CN.completeName(),
            PredefinedVariables.SSL.CLIENT_I_DN_O.completeName(),
            PredefinedVariables.SSL.CLIENT_I_DN_C.completeName(),
            PredefinedVariables.SSL.CLIENT_I_DN_L.completeName(),
            PredefinedVariables.SSL.CLIENT_S_DN.completeName(),
            PredefinedVariables.SSL.CLIENT_S_DN_CN.completeName(),
            PredefinedVariables.SSL.CLIENT_S_DN_O.completeName(),
            PredefinedVariables.SSL.CLIENT_S_DN_C.completeName(),
            PredefinedVariables.SSL.CLIENT_S_DN_L.completeName(),
            PredefinedVariables.SSL.CLIENT_V_START.completeName(),
            PredefinedVariables.SSL.CLIENT_V_END.completeName(),
            PredefinedVariables.SSL.CLIENT_V_REMAIN.completeName(),
            PredefinedVariables.SSL.CLIENT_A_SIG.completeName(),
            PredefinedVariables.SSL.CLIENT_A_KEY.completeName()
    };


    public SSLSessionInfo() {
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Unlike FlatVariables, this map accepts non-String values.
     */
    private Map<String, Object> map = new HashMap<>();

    @Override
    public boolean setValue(String name, Object value, MessageContext messageContext) {
        // don't allow set in superset.
        if (map.containsKey(name)) {
            if (logger.atFine().isEnabled()) {
                logger.debug("put %s, %s failed ", name, value);
            }
            return false;
        }
        // Returns true when a non-null value is newly stored. Storing null records the name but
        // returns false, and that name then rejects any later set.
        return (map.put(name, value) != value);
    }

    @Override
    public boolean removeValue(String name) {
        // Removal is always refused, so a value stays for the life of this object.
        return false;
    }

    @Override
    public <T> T getValue(String name, MessageContext messageContext) {
        // Null for a name never set, or one set to null.
        Object result = map.get(name);
        if (logger.atFine().isEnabled()) {
            logger.debug("get for %s returns %s", name, result);
        }
        return (T) result;
    }

    @Override
    public String toString() {
        // Prints no entries, always giving "SSLSessionInfo { }".
        StringBuilder builder = new StringBuilder();
        builder.append("SSLSessionInfo {")
                .append(" }");
        return builder.toString();
    }

    @Override
    public String[] listVariables() {
        // Copies into a fresh array on each call, so callers can modify the result without
        // touching VARIABLES.
        List<String> variables = new ArrayList<String>();
        variables.addAll(Arrays.asList(VARIABLES));
        return variables.toArray(new String[variables.size()]);
    }
}
