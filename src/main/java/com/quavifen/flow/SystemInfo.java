/*
 * Resolves read-only "system" flow variables by name: the current time, whole or split into
 * calendar fields, an interface's IP address, identity values from the runtime bindings, and the
 * build release id. getValue first sets a per-thread Calendar to the current instant, then picks a
 * branch by exact name or by prefix ("time.", "interface.", "build."). Identity lookups go through
 * getServerInfo, which depends on bindings injected by setHybridRuntimeBindings. Unrecognised
 * names yield null.
 */
package com.quavifen.flow;

import com.quavifen.communication.buildinfo.BuildInfoLoader;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.hybrid.runtime.bindings.HybridRuntimeBindings;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.util.DateFormatUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

public class SystemInfo implements FlowInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger("MESSAGING.FLOW.EXECUTION");

    public static final String IDENTIFIER = "system";
    public static final String TIMESTAMP_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    public static final SystemInfo INSTANCE = new SystemInfo();
    /**
     * Calendar is mutable and not thread-safe, so each thread keeps its own instance and
     * concurrent lookups cannot disturb each other's time.
     */
    private static final ThreadLocal<Calendar> CALENDAR_TL = ThreadLocal.withInitial(Calendar::getInstance);

    /**
     * Stays null until setHybridRuntimeBindings is called; until then "host", "pod.name",
     * "region.name" and "uuid" all resolve to null.
     */
    private HybridRuntimeBindings hybridRuntimeBindings;

    private SystemInfo() {
    }

    public String getIdentifier() {
        return IDENTIFIER;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String name, MessageContext messageContext) {
        Object value = null;
        String remainder;
        // The calendar is reset on every call, so all fields read in one lookup come from the same
        // instant.
        CALENDAR_TL.get().setTimeInMillis(System.currentTimeMillis());

        if ("timestamp".equals(name)) {
            value = CALENDAR_TL.get().getTimeInMillis();

        } else if ("time".equals(name)) {
            value = DateFormatUtil.getFormatter(TIMESTAMP_FORMAT).format(CALENDAR_TL.get().getTime());

        } else if (name.startsWith("time.")) {
            remainder = name.substring("time.".length());

            if ("year".equals(remainder)) {
                value = CALENDAR_TL.get().get(Calendar.YEAR);
            } else if ("month".equals(remainder)) {
                // Calendar.MONTH counts from zero, so March gives 2 and the added one turns it
                // into 3.
                value = CALENDAR_TL.get().get(Calendar.MONTH) + 1;
            } else if ("day".equals(remainder)) {
                value = CALENDAR_TL.get().get(Calendar.DAY_OF_MONTH);
            } else if ("dayofweek".equals(remainder)) {
                // Uses Calendar numbering, where 1 is Sunday and 7 is Saturday.
                value = CALENDAR_TL.get().get(Calendar.DAY_OF_WEEK);
            } else if ("hour".equals(remainder)) {
                value = CALENDAR_TL.get().get(Calendar.HOUR_OF_DAY);
            } else if ("minute".equals(remainder)) {
                value = CALENDAR_TL.get().get(Calendar.MINUTE);
            } else if ("second".equals(remainder)) {
                value = CALENDAR_TL.get().get(Calendar.SECOND);
            } else if ("millisecond".equals(remainder)) {
                value = CALENDAR_TL.get().get(Calendar.MILLISECOND);
            } else if ("zone".equals(remainder)) {
                // Passing false asks for the standard-time short name, even while daylight saving
                // is in effect.
                value = CALENDAR_TL.get().getTimeZone().getDisplayName(
                        false, TimeZone.SHORT);
            }
        } else if ("host".equals(name)) {
            // "host" shares the "pod.name" branch in getServerInfo, so both give the same value.
            value = getServerInfo(name);

        } else if (name.startsWith("interface.")) {
            // For "interface.eth0" the remainder is "eth0", which is looked up as an interface
            // name.
            remainder = name.substring("interface.".length());
            try {
                InetAddress preferredAddress = null;

                NetworkInterface networkInterface = NetworkInterface.getByName(remainder);
                if (networkInterface != null) {
                    for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses
                            .hasMoreElements();) {
                        InetAddress address = addresses.nextElement();

                        // We prefer IPv4 addresses but will return an IPv6 one if we can't find any
                        // IPv4 addresses
                        if (address instanceof Inet4Address) {
                            value = address.getHostAddress();
                            break;
                        }

                        // Only non-IPv4 addresses reach this line, so after the loop this holds
                        // the last such address.
                        preferredAddress = address;
                    }

                    if (value == null && preferredAddress != null) {
                        value = preferredAddress.getHostAddress();
                    }
                }
            } catch (SocketException ex) {
                // On failure the error is logged and value stays null.
                if(LOGGER.atSevere().isEnabled()) LOGGER.error("failed to get hostAddress of interface %s", remainder, ex);
            }
        } else if ("pod.name".equals(name) 
                || "region.name".equals(name) 
                || "uuid".equals(name)) {
            value = getServerInfo(name);

        } else if (name.startsWith("build.")) {
        	// Only "build.releaseid" is known; other "build." names give null.
        	value = getBuildInfo(name);
		}

        // The caller's T must match the stored type: Long for "timestamp", Integer for the numeric
        // time fields, String otherwise. A mismatch throws ClassCastException at the caller.
        return (T) value;
    }

    public void setHybridRuntimeBindings(HybridRuntimeBindings hybridRuntimeBindings) {
        this.hybridRuntimeBindings = hybridRuntimeBindings;
    }

    
    private String getBuildInfo(String name) {
    	if(name.equals("build.releaseid")){
    		return BuildInfoLoader.getInstance().getBuildInfo().getReleaseID();
    	}
    	return null;
	}

    /**
     * Each lookup requires bindings to be set; any other name, or missing bindings, returns null.
     */
    private String getServerInfo(String name) {
        if ("uuid".equals(name) && hybridRuntimeBindings != null) {
            return hybridRuntimeBindings.getApigeeUUID();
        }

        if (("host".equals(name) || "pod.name".equals(name)) && hybridRuntimeBindings != null) {
            return hybridRuntimeBindings.apigeePod();
        }

        if ("region.name".equals(name) && hybridRuntimeBindings != null) {
            return hybridRuntimeBindings.apigeeRegion();
        }

        return null;
    }
}
