package OPUS.UTIL;

import java.io.Serializable;

/**
 * VirtualObject holds the location and size of a serialized
 * object stored within a random access file.
 *
 */
class VirtualObject implements Serializable {

  // beginning byte of the object
  // within a random access file
  private long startByte;
  // size of the object
  private int objSize;

  /**
   * Creates a VirtualObject for an object stored at <tt>startByte</tt>
   * and taking <tt>objSize</tt> bytes.
   * @param  startByte  beginning byte of the object within the file
   * @param  objSize  size of the object in bytes
   * 
   */
  public VirtualObject (long startByte, int objSize) {
    // The offset and length of one record must match the bytes actually written to the file,
    // because get reads exactly this range.
    this.startByte = startByte;
    this.objSize = objSize;
  } // VirtualObject( long, int )

  /**
   * Returns the size of the object.
   */
  public int getSize( ) {
    return( objSize );
  } // getSize( )

  /**
   * Returns the start byte of where the object is located.
   */
  public long getFilePointer( ) {
    return( startByte );
  } // getFilePointer( )

  /**
   * Sets the new byte of where the object is located.
   */
  public void newFilePointer( long newfp ) {
    // trimToSize calls this after copying a record, so entries are updated in place rather than
    // recreated.
    startByte = newfp;
  } // newFilePointer( long )

} // class VirtualObject
