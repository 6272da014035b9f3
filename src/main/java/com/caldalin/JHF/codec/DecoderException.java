/*
 * Checked exception carrying only a message, declared by both decode methods.
 */
package com.caldalin.JHF.codec;

public class DecoderException extends Exception
{
  private static final long serialVersionUID = -8524444543640582985L;

  public DecoderException(String pMessage)
  {
    super(pMessage);
  }
}
