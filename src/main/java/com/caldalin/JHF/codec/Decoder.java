/*
 * Object-to-object decoding contract whose callers must handle the checked DecoderException on
 * failure.
 */
package com.caldalin.JHF.codec;

public abstract interface Decoder
{
  public abstract Object decode(Object source)
    throws DecoderException;
}
