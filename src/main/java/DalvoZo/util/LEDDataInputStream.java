/*
 * Provides DataInput over a wrapped DataInputStream and reads multi-byte numbers least significant
 * byte first. Each such read takes the big-endian value DataInputStream produces and reverses its
 * bytes. Floats and doubles are rebuilt from the reversed int and long bits. Single bytes, byte
 * arrays, skips and strings pass through unchanged.
 */
package DalvoZo.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbers stored little-endian (least significant byte first), as in binary_little_endian
 * PLY files. The bytes come through a DataInputStream and are reversed here.
 */
public class LEDDataInputStream implements DataInput
{
  private DataInputStream in;

  public LEDDataInputStream(InputStream is)
  {
    in = new DataInputStream(is);
  }

  public void readFully(byte[] b) throws IOException
  {
    in.readFully(b);
  }

  public void readFully(byte[] b, int off, int len) throws IOException
  {
    in.readFully(b, off, len);
  }

  public int skipBytes(int n) throws IOException
  {
    return in.skipBytes(n);
  }

  public boolean readBoolean() throws IOException
  {
    return in.readBoolean();
  }

  public byte readByte() throws IOException
  {
    return in.readByte();
  }

  public int readUnsignedByte() throws IOException
  {
    return in.readUnsignedByte();
  }

  public short readShort() throws IOException
  {
    // For the bytes 01 02, DataInputStream gives 0x0102 and reversing yields 0x0201, which is 513.
    return Short.reverseBytes(in.readShort());
  }

  public int readUnsignedShort() throws IOException
  {
    // The mask keeps the low 16 bits, so the bytes FF FF give 65535 rather than -1.
    return readShort() & 0xFFFF;
  }

  public char readChar() throws IOException
  {
    return Character.reverseBytes(in.readChar());
  }

  public int readInt() throws IOException
  {
    return Integer.reverseBytes(in.readInt());
  }

  public long readLong() throws IOException
  {
    return Long.reverseBytes(in.readLong());
  }

  public float readFloat() throws IOException
  {
    // The float's bits are taken from the reversed int, so float bytes are read little-endian as
    // well.
    return Float.intBitsToFloat(readInt());
  }

  public double readDouble() throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  @SuppressWarnings("deprecation")
  public String readLine() throws IOException
  {
    // readLine and readUTF keep DataInputStream's own byte order; readUTF reads its length prefix
    // big-endian.
    return in.readLine();
  }

  public String readUTF() throws IOException
  {
    return in.readUTF();
  }
}
