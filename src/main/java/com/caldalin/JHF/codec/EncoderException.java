/*
 * Checked exception carrying only a message, declared by both encode methods.
 */
package com.caldalin.JHF.codec;

public class EncoderException extends Exception
{
  private static final long serialVersionUID = 639276068312354225L;

  public EncoderException(String pMessage)
  {
    super(pMessage);
  }
}
