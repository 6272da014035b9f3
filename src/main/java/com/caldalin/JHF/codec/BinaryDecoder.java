/*
 * Byte-array form of Decoder; decoding failures surface as the checked DecoderException.
 */
package com.caldalin.JHF.codec;

public abstract interface BinaryDecoder extends Decoder
{
  public abstract byte[] decode(byte[] data)
    throws DecoderException;
}
