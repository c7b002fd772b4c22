package com.quavifen.flow;

import com.quavifen.debug.DebugService;
import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.masking.ClassifiedDebugMaskData;
import com.quavifen.debug.masking.DebugMaskDataUtil;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.flow.debug.DebugMaskDataMessageFlowUtil;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;

import java.util.Arrays;
import java.util.Collection;

/**
 * When trying to debug a nested element like a <code>FlowInfo</code>, each individual variable inside
 * a <code>FlowInfo</code> cannot be accessed directly. To know what the values of those internal variables
 * are, we need to create a compound variable name by appending subsequent variables to the original outer
 * variable name.
 *
 * Once we do this, we still have to enrich that data with the set of variables that have been masked with the
 * request of the debug session by watching for the same variable names.
 *
 */
public abstract class DebuggableFlowInfo implements FlowInfo, Point {

  private static final Logger logger = LoggerFactory.getLogger(DebugInfo.FLOW);
  private static final int SESSION_NAME_INDEX = 1;
  private static final String DOT = ".";
  /**
   * Uses the simple name of FlowInfo, not of this class, so every subclass reports the same point
   * ID.
   */
  public static final String POINT_ID = FlowInfo.class.getSimpleName();

  public String getID() {
    return POINT_ID;
  }

  @Override
  public Collection<? extends Action> getSupportedActions() {
    return CollectDebugInfo.ACTIONS;
  }

  @Override
  public ActionResult invoke(Action action, Object... args) {
    com.quavifen.debug.actions.DebugInfo debugInfo = new com.quavifen.debug.actions.DebugInfo();
    MessageContextImpl messageContext = ( ( MessageFlowImpl ) args[0] ).getContext();
    DebugMaskDataConfigurationBean maskDataConfiguration = null;
    ClassifiedDebugMaskData classifiedDebugMaskData = null;
    DebugService debugService = messageContext.getService(DebugService.class);

    if (args[SESSION_NAME_INDEX] != null) {
      DebugMaskDataUtil debugMaskDataUtil = new DebugMaskDataUtil(debugService);
      maskDataConfiguration = debugMaskDataUtil.getMaskDataConfigurationForSession(args[SESSION_NAME_INDEX].toString());
      classifiedDebugMaskData = debugMaskDataUtil.getClassifiedDebugMaskData(args[SESSION_NAME_INDEX].toString());
    }

    String session = args[SESSION_NAME_INDEX] != null ? args[SESSION_NAME_INDEX].toString() : null;
    // The point's identifier is the outermost prefix of every property name written into
    // debugInfo.
    collectVariables(messageContext, debugInfo, session, getIdentifier(), maskDataConfiguration, classifiedDebugMaskData);
    return debugInfo;
  }

  private void collectVariables(MessageContext messageContext, com.quavifen.debug.actions.DebugInfo debugInfo, String session, String prefix,
                                DebugMaskDataConfigurationBean maskDataConfiguration,
                                ClassifiedDebugMaskData classifiedDebugMaskData) {
    for (String variable : listVariables()) {
      Object value = null;
      try {
        value = getValue(variable, messageContext);
        // The compound name, e.g. identifier "request" plus variable "uri" gives "request.uri", is
        // what mask configuration and URIS are matched against.
        String prefixedVariable = prefix + DOT + variable;
        if (maskDataConfiguration != null && maskDataConfiguration.getVariables() != null &&
                maskDataConfiguration.getVariables().contains(prefixedVariable)) {
          // The masked name is also added to the session's mask set for this message.
          value = "**********";
          DebugMaskDataMessageFlowUtil.addMaskedVariableToDebugMaskSet(messageContext, session, prefixedVariable);
        }
        // Query-parameter masking runs after whole-variable masking, so it sees the asterisks if
        // the variable was already masked.
        if (DebugMaskDataUtil.URIS.contains(prefixedVariable) && classifiedDebugMaskData != null &&
                classifiedDebugMaskData.getQueryParams() != null && !classifiedDebugMaskData.getQueryParams().isEmpty()) {
          value = DebugMaskDataUtil.maskAndFetchQueryParams(session, value.toString(),
                  classifiedDebugMaskData.getQueryParams(), DebugMaskDataMessageFlowUtil.getDebugMaskDataSet(messageContext, session));
        }
      } catch (UnresolvedTemplateVariableException ue) {
        // Getting an UnresolvedTemplateVariableException here is normal in certain situations, so just log
        // it as FINE.
        if (logger.atFine().isEnabled()) {
            // Built only when FINE is enabled, to avoid string concatenation for a common case.
            logger.atFine().log("%s",
              "Unable to resolve variable " + variable + " but may be resolved later, so skipping error: " + ue.toString());
        }
      } catch (Exception e) {
        // Logged and swallowed so one failing variable does not stop collection of the remaining
        // ones.
        logger.atWarning().withCause(e).log("%s",
            "Unexpected exception trying to get value of variable: " + variable +
                ". Skipping error since we are in a DebuggableFlowInfo");
      }
      // Null values add no property. A nested DebuggableFlowInfo is walked recursively with the
      // extended prefix, e.g. "a.b.c", instead of being stringified.
      if (value != null) {
        if (value instanceof DebuggableFlowInfo) {
          ((DebuggableFlowInfo) value).collectVariables(messageContext, debugInfo, session, prefix + DOT + variable, maskDataConfiguration, classifiedDebugMaskData);
        } else {
          //assumes no recursion here
          String stringValue = (value instanceof Object[] ? Arrays.toString( ( Object[] ) value) : String.valueOf(value));
          // Arrays are printed element by element, one level deep; other values use
          // String.valueOf.
          debugInfo.setProperty(prefix + DOT + variable, stringValue);
        }
      }
    }
  }

  /**
   * Default lists nothing, so collection records no properties unless a subclass overrides this.
   */
  public String[] listVariables() {
    return new String[0];
  }

}
