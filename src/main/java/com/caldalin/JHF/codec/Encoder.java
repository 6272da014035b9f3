/*
 * Object-to-object encoding contract whose callers must handle the checked EncoderException on
 * failure.
 */
package com.caldalin.JHF.codec;

public abstract interface Encoder
{
  public abstract Object encode(Object source)
    throws EncoderException;
}
