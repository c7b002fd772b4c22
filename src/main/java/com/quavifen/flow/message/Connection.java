/*
 * Describes one side of a network exchange through abstract accessors for address, TLS subject,
 * executor, reading state, and byte counts and timestamps per direction. getValue turns CLIENT
 * predefined variable names into values from these accessors by finding the variable and branching
 * on its identity. RECEIVED and SENT names are narrowed once more with slice and find to reach
 * their nested variables. Timestamps use -1 for unset, which the formatted-time and duration
 * lookups report as null. Host, IP and port come from getAddress and are null when it is null.
 */
package com.quavifen.flow.message;

import com.quavifen.flow.PredefinedVariable;
import com.quavifen.flow.PredefinedVariables;
import com.quavifen.flow.SystemInfo;
import com.quavifen.transport.ResolvedInetSocketAddress;
import com.quavifen.util.CertUtil;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public abstract class Connection {

  /**
   * Defaults to false; changed only by setLocalTargetConnection and reported through the
   * CLIENT.local variable.
   */
  private boolean localTargetConnection = false;

  public abstract TransportMessageFactory getMessageFactory();

  public abstract boolean isSSL();

  public abstract String getSubjectPrincipal();

  /**
   * Reads one subject field, such as CN= or O=, from getSubjectPrincipal; a null principal, as
   * LogicalConnection returns, gives null without calling CertUtil.
   */
  private String getCertField(String fieldWithEqual) {
    String subjectPrincipal = getSubjectPrincipal();
    return subjectPrincipal == null ? null : CertUtil.getField(subjectPrincipal, fieldWithEqual);
  }

  public abstract String getScheme();

  public abstract ResolvedInetSocketAddress getAddress();

  public abstract InetSocketAddress getAcceptedFrom();

  public abstract Executor getExecutor();

  public abstract boolean isReadingInitiated();

  public abstract void startReading();

  public abstract boolean isConnectionBroken();

  public abstract long getReceivedContentLength();

  public abstract long getReceivedStartTimestamp();

  public abstract long getReceivedEndTimestamp();

  public abstract long getSentContentLength();

  public abstract long getSentStartTimestamp();

  public abstract long getSentEndTimestamp();

  public abstract void setReceivedStartTimestamp(long timestamp);

  public abstract void setReceivedEndTimestamp(long timestamp);

  public String getHost() {
    return getAddress() == null ? null : getAddress().getHostName();
  }

  public String getIP() {
    return getAddress() == null ? null : getAddress().getIp();
  }

  /**
   * Boxed so that a missing address yields null rather than a default port.
   */
  public Integer getPort() {
    return getAddress() == null ? null : getAddress().getPort();
  }

  /**
   * Empty hook that subclasses may override.
   */
  public void destroyContext() {
    // Noop
  }

  /**
   * Returns null for any name CLIENT.find does not recognise and for any variable no branch below
   * matches; primitive results come back boxed.
   */
  public Object getValue(String name) {
    PredefinedVariable var = PredefinedVariables.CLIENT.find(name);
    if (var == null) {
      return null;
    }
    if (var == PredefinedVariables.CLIENT.SSL_ENABLED) {
      return isSSL();

    } else if (var == PredefinedVariables.CLIENT.SCHEME) {
      return getScheme();

    } else if (var == PredefinedVariables.CLIENT.HOST) {
      return getHost();

    } else if (var == PredefinedVariables.CLIENT.IP) {
      return getIP();

    } else if (var == PredefinedVariables.CLIENT.PORT) {
      return getPort();

    } else if (var == PredefinedVariables.CLIENT.SERVER_IP) {
      return getAcceptedFrom().getAddress().getHostAddress();

    } else if (var == PredefinedVariables.CLIENT.SERVER_PORT) {
      return getAcceptedFrom().getPort();

    } else if (var == PredefinedVariables.CLIENT.CN) {
      return getCertField("CN=");

    } else if (var == PredefinedVariables.CLIENT.ORGANIZATION) {
      return getCertField("O=");

    } else if (var == PredefinedVariables.CLIENT.ORGANIZATION_UNIT) {
      return getCertField("OU=");

    } else if (var == PredefinedVariables.CLIENT.LOCALITY) {
      return getCertField("L=");

    } else if (var == PredefinedVariables.CLIENT.STATE) {
      return getCertField("ST=");

    } else if (var == PredefinedVariables.CLIENT.COUNTRY) {
      return getCertField("C=");

    } else if (var == PredefinedVariables.CLIENT.EMAIL_ADDRESS) {
      return getCertField("EMAILADDRESS=");

    } else if (var == PredefinedVariables.CLIENT.RECEIVED) {
      // The name is reduced with slice and the result looked up with find among RECEIVED's nested
      // variables; a null from either step yields null.
      name = var.slice(name);
      if (name == null) {
        return null;
      }
      var = var.find(name);
      if (var == null) {
        return null;
      }
      if (var == PredefinedVariables.CLIENT.RECEIVED.CONTENT_LENGTH) {
        return getReceivedContentLength();

      } else if (var == PredefinedVariables.CLIENT.RECEIVED.START_TIMESTAMP) {
        return getReceivedStartTimestamp();

      } else if (var == PredefinedVariables.CLIENT.RECEIVED.START_TIME) {
        long timestamp = getReceivedStartTimestamp();
        // A fresh SimpleDateFormat is made on each call, so no formatter instance is shared; the
        // unset marker -1 gives null instead of being formatted as a time.
        return timestamp == -1L ? null : new SimpleDateFormat(SystemInfo.TIMESTAMP_FORMAT).
            format(new Date(timestamp));

      } else if (var == PredefinedVariables.CLIENT.RECEIVED.END_TIMESTAMP ||
          var == PredefinedVariables.CLIENT.RECEIVED.TIMESTAMP) {
        // For RECEIVED the plain TIMESTAMP alias maps to the end timestamp, while for SENT it maps
        // to the start timestamp.
        return getReceivedEndTimestamp();

      } else if (var == PredefinedVariables.CLIENT.RECEIVED.END_TIME ||
          var == PredefinedVariables.CLIENT.RECEIVED.TIME) {
        long timestamp = getReceivedEndTimestamp();
        return timestamp == -1L ? null : new SimpleDateFormat(SystemInfo.TIMESTAMP_FORMAT).
            format(new Date(timestamp));
      } else {
        return null;
      }

    } else if (var == PredefinedVariables.CLIENT.SENT) {
      name = var.slice(name);
      if (name == null) {
        return null;
      }
      var = var.find(name);
      if (var == null) {
        return null;
      }
      if (var == PredefinedVariables.CLIENT.SENT.CONTENT_LENGTH) {
        return getSentContentLength();

      } else if (var == PredefinedVariables.CLIENT.SENT.START_TIMESTAMP ||
          var == PredefinedVariables.CLIENT.SENT.TIMESTAMP) {
        return getSentStartTimestamp();

      } else if (var == PredefinedVariables.CLIENT.SENT.START_TIME ||
          var == PredefinedVariables.CLIENT.SENT.TIME) {
        long timestamp = getSentStartTimestamp();
        return timestamp == -1 ? null : new SimpleDateFormat(SystemInfo.TIMESTAMP_FORMAT).
            format(new Date(timestamp));

      } else if (var == PredefinedVariables.CLIENT.SENT.END_TIMESTAMP) {
        return getSentEndTimestamp();

      } else if (var == PredefinedVariables.CLIENT.SENT.END_TIME) {
        long timestamp = getSentEndTimestamp();
        return timestamp == -1L ? null : new SimpleDateFormat(SystemInfo.TIMESTAMP_FORMAT).
            format(new Date(timestamp));
      } else {
        return null;
      }

    } else if (var == PredefinedVariables.CLIENT.DURATION) {
      // Absolute gap between the end of receiving and the start of sending, e.g. received end 1000
      // and sent start 1250 give 250; abs keeps it positive whichever came first, and an unset -1
      // on either side gives null.
      return getReceivedEndTimestamp() == -1 || getSentStartTimestamp() == -1 ? null
          : Math.abs(getReceivedEndTimestamp() - getSentStartTimestamp());
    } else if (var == PredefinedVariables.CLIENT.local) {
      return isLocalTargetConnection();
    } else {
      return null;
    }
  }

  /**
   * Defaults to false; subclasses can override it.
   */
  public boolean isLoopBack(){
    return false;
  }

  public boolean isLocalTargetConnection() {
    return localTargetConnection;
  }

  public void setLocalTargetConnection(boolean isLocalTargetConnection) {
    this.localTargetConnection = isLocalTargetConnection;
  }
}
