package com.mivirix.util;

import java.io.DataInputStream;

public final class StrUtil {
  private static final int BUFFER_CAPACITY       = 2048;
  /**
   * All reads share this one static buffer, and a string must fit in BUFFER_CAPACITY bytes before
   * its terminator.
   */
  private static final byte[] mBuffer            = new byte[BUFFER_CAPACITY];
    
  /*
   * Pre-Conditions: None
   * Post-Conditions: Returns a string consisting of a null-terminated UTF8
   * String, by reading from the specified stream. Returns null on failure.
   */
  public static String ReadUTF8String( DataInputStream dis ) {
    String str = null;
        
    try {
      // Any exception here, including the stream ending before the zero byte, leaves str null, and
      // null is returned.
      byte b     = dis.readByte();
      int ndx    = 0;
            
      // The terminating zero byte is consumed but never stored.
      while ( b != 0 ) {
        mBuffer[ ndx++ ] = b;
        b = dis.readByte();
      }
            
      // Only the ndx bytes read for this call are decoded, so leftover bytes from earlier calls
      // are ignored.
      str = new String( mBuffer, 0, ndx, "UTF8" );
    } catch ( Exception e ) {}

    return str;
  }
	
  /*
   * Pre-Conditions: "count" must be > 0
   * Post-Conditions: A string consisting of the rightmost "count" characters of
   * "str" is returned. Symmetric to VisualBasic's "Right" function.
   */
  public static String Right( String str, int count ) {
    final int len = str.length();
	
    // A count at or above the length returns str itself. For example, Right("abc", 2) gives "bc".
    return ( len <= count ) ? str : str.substring( len - count, len );
  }
	
  /*
   * Pre-Conditions: "count" must be > 0
   * Post-Conditions: A string consisting of the first "count" characters of
   * "str" is returned. Symmetric to VisualBasic's "Left" function.
   */
  public static String Left( String str, int count ) {
    final int len = str.length();
	
    // For example, Left("abc", 2) gives "ab" and Left("abc", 5) gives "abc".
    return ( len <= count ) ? str : str.substring( 0, count );
  }
	
  /*
   * Pre-Conditions: None
   * Post-Conditions: Returns a string equal to a copy of the input string with
   * all the occurrences of "pattern" replaced by "rep".
   */
  public static String Parse( String str, String pattern, String rep ) {
    // Every literal occurrence is replaced, with no regular expressions involved.
    return str.replace( pattern, rep );
  }
}
