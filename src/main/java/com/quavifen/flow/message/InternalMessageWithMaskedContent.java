/*
 * Stores and returns a masked-content string through a setter and getter.
 */
package com.quavifen.flow.message;

public interface InternalMessageWithMaskedContent {

  void setMaskedContent(String maskedContent);

  String getMaskedContent();
}
