package com.quavifen.flow.debug.actions;

import com.quavifen.debug.spi.Action;

/**
 * GetMessage supports the retrieving of all the messages available only at the Flow debugger
 */
public class GetMessage implements Action {

  /**
   * Shared instance, so a tracesize set here is seen by every user of INSTANCE.
   */
  public static GetMessage INSTANCE = new GetMessage();

  /**
   * Stays null until setTracesize is called.
   */
  private Integer tracesize;

  private GetMessage(){
  }

  public Integer getTracesize() {
    return tracesize;
  }

  public void setTracesize(Integer tracesize) {
    this.tracesize = tracesize;
  }
}
