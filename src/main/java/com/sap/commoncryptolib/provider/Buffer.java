package com.sap.commoncryptolib.provider;

import java.util.Arrays;

/**
 * Growing byte buffer. get() hands out the backing array itself, so native code can write into it;
 * get(n) copies the first n bytes.
 */
final class Buffer
{
  private byte[] data;
  private int length = 0;
  
  public Buffer()
  {
    this(64);
  }
  
  public Buffer(
    int capacity)
  {
    data = new byte[capacity];
  }
  
  public void add(
    byte b)
  {
    ensure(1);
    data[length++] = b;
  }
  
  public void add(
    byte[] bytes,
    int off,
    int len)
  {
    ensure(len);
    System.arraycopy(bytes, off, data, length, len);
    length += len;
  }
  
  private void ensure(
    int more)
  {
    if (length + more > data.length)
    {
      data = Arrays.copyOf(data, Math.max(2 * data.length, length + more));
    }
  }
  
  public void reset()
  {
    length = 0;
  }
  
  public byte[] get()
  {
    return data;
  }
  
  public byte[] get(
    int n)
  {
    return Arrays.copyOf(data, n);
  }
  
  public int length()
  {
    return length;
  }
}
