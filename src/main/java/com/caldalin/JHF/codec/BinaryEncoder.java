/*
 * Byte-array form of Encoder; encoding failures surface as the checked EncoderException.
 */
package com.caldalin.JHF.codec;

public abstract interface BinaryEncoder extends Encoder
{
  public abstract byte[] encode(byte[] data)
    throws EncoderException;
}
