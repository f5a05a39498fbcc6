package OPUS.UTIL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * VirtualList is an implementation of the
 * <tt>AbstractList</tt> that writes the <tt>Object</tt>'s into bytes and 
 * them into a temporary <tt>File</tt>.  It then reads the objects back
 * by converting the bytes back into <tt>Object</tt> format as needed.  There
 * is additional overhead associated with this <tt>List</tt> 
 * implementation, in particular the writing and reading to the temporary 
 * <tt>File</tt>.
 * <p>
 * When the list is written to a stream, the stored bytes of each object
 * are copied from the temporary file into the stream; when it is read
 * back, they are written into a new temporary file.  Because of the way
 * Java's Serializable works, each of the <tt>Objects</tt> (i.e. rows) of
 * the VirtualList must be serializable.
 * </p>
 * <p>
 * There are several protects built into this class that <em>try</em> 
 * to protect the temporary file from being lost.  First the temporary file
 * is set to deleteOnExit.  When the object is destroyed the <tt>File</tt>
 * is closed and deleted.  Finally, when a <tt>VirtualList</tt> is read
 * back in from a stream, a new temporary file is created and managed.
 * All are subject to improperly being handled by the system.
 * </p>
 */
public class VirtualList extends AbstractList implements Serializable {

  // see if object has been destroyed
  private Boolean isDestroyed;
  // list of object information
  private ArrayList objectIndex;
  // the temporary file
  private File tempFile=null;
  // random access interface to the temporary file
  private transient RandomAccessFile objsFile;
  // the shutdown hook, released by destroyObject
  private transient Thread shutdownHook;

  /**
   * Creates a VirtualList with the system temporary directory.
   * @exception  IOException  if an IO error occurs
   */
  public VirtualList ( ) throws IOException {
    // A null directory makes File.createTempFile use the system temporary directory.
    this( null );
  }

  /**
   * Creates a VirtualList with Dir as its temporary directory.
   * <p>
   * Creates a temporary file that is deleted upon JVM shutdown.  This
   * temporary file is used to store information inserted into the 
   * object.  A shutdown hook is also registered which closes and deletes
   * the file upon shutdown.  It is good practice to 
   * explicitly call <code>destroyObject()</code> when the object is no longer 
   * needed to clean up the object.
   * </p>
   * @param  tempDir  temporary directory to store {@link File}.
   *                  If null, this will default to system temporary 
   *                  directory
   * @exception  IOException  if an IO error occurs
   * 
   */
  public VirtualList ( File tempDir ) throws IOException {

    // setup temporary file
    tempFile = File.createTempFile( "VirtualList_", null, tempDir );
    // This removal happens only on normal JVM termination. The shutdown hook below also deletes
    // the file explicitly.
    tempFile.deleteOnExit( );

    // set random access interface
    objsFile = new RandomAccessFile( tempFile, "rw" );

    // setup object index
    objectIndex = new ArrayList( );

    // stop object, ie on shutdown hook
    Thread t = new Thread( ) {
        public void run( ) {
          // The flag is checked first because destroyObject throws when called on a list that is
          // already destroyed.
          synchronized( isDestroyed ) {
            if( !isDestroyed ) {
              destroyObject( );
            }
          }
        }
      };

    // enable shutdown hook
    Runtime.getRuntime( ).addShutdownHook( t );
    shutdownHook = t;
    // The hook and every public method lock on and read this flag, so it has to be set before the
    // list is used.
    isDestroyed = new Boolean( false );
  } // VirtualList( File )

  /**
   * Returns the number of elements in this list.
   * @return  the number of elements in this list.
   */
  public int size ( ) {
    // Every public method checks this flag first and throws a RuntimeException once destroyObject
    // has run.
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }
    return( objectIndex.size( ) );
  } // size( )

  /**
   * Returns the element at the specified position in this list.
   * @param  index  index of element to return.
   * @return  the element at the specified position in this list, or
   *          null if it could not be read back.
   * @exception  IndexOutOfBoundsException  if the index is out of range (index
   *                                        < 0 || index >= size( )).
   * 
   */
  public Object get ( int index ) {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }
    VirtualObject info = (VirtualObject) objectIndex.get( index );
    try {
      byte[] buf = new byte[ info.getSize( ) ];
      objsFile.seek( info.getFilePointer( ) );
      objsFile.read( buf, 0, buf.length );
      // Each record was written with its own ObjectOutputStream, so it carries its own stream
      // header and can be decoded alone.
      ObjectInputStream objStream = 
        new ObjectInputStream( new ByteArrayInputStream( buf ) );
      return( objStream.readObject( ) );
    }
    catch( Exception e ) {
      // Read and decode errors are printed, not thrown, so the caller receives null, as
      // documented.
      System.err.println( e );
    }

    return( null );
  } // get( int )

  /**
   * Replaces the element at the specified position in this list with the
   * specified element.
   * <p>
   * This is equivalent to removing the object and subsequently 
   * adding the new object.
   * </p>
   * @param  index  index of element to replace.
   * @param  element  new element to store at index <tt>index</tt>
   * @return  the element previously at the specified position.
   * @exception  IndexOutOfBoundsException  if the index is out of range (index
   *                                        < 0 || index >= size( )).
   * @exception  RuntimeException  an error occured storing the new object
   * 
   */
  public Object set( int index, Object element ) {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }

    // add new and remove old
    Object prevObj = get( index );
    // The old bytes stay in the file, and add appends the new element at the end of the file.
    // Adding at index and then removing the old entry, now at index + 1, keeps the element's
    // position in the list, and a failed add leaves the list unchanged.
    add( index, element );
    objectIndex.remove( index + 1 );

    return( prevObj );
  } // set( int, Object )

  /**
   * Inserts the specified element at the specified position in this list.
   * @param  index  index of <tt>element</tt> to inserted into the list.
   * @param  element  object to be inserted into the list.
   * @exception  IndexOutOfBoundsException  if the index is out of range (index
   *                                        < 0 || index > size( )).
   * @exception  RuntimeException  an error occured adding object to list
   * 
   */
  public void add( int index, Object element ) {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }
    
    ByteArrayOutputStream objsSt = new ByteArrayOutputStream( );
    try {
      // A fresh stream per element makes every record self-contained, which get relies on.
      ObjectOutputStream tempOut = new ObjectOutputStream( objsSt );
      tempOut.writeObject( element );
      byte[] buf = objsSt.toByteArray( );
      // New bytes are always appended and existing records are never overwritten, so earlier index
      // entries stay valid. For example, if the file is 300 bytes and the element serializes to 80
      // bytes, the entry is (300, 80) and the file grows to 380 bytes.
      long startByte = objsFile.length( );
      objsFile.seek( startByte );
      objsFile.write( buf );
      // Inserting at index shifts the later entries in the list, but their file offsets do not
      // change.
      objectIndex.add( index, new VirtualObject( startByte, buf.length ) );
    }
    catch( IndexOutOfBoundsException e ) {
      throw e;
    }
    catch( Exception e ) {
      System.err.println( e );
      throw new RuntimeException( e.toString( ) );
    }
  } // add( int, Object )

  /**
   * Removes the element at the specified position in this list.
   * <p>
   * Only removes reference to this object and does not actually
   * remove it from the temporary file.  To reduce the size of
   * the file, run {@link #trimToSize} or serialize the object
   * to an external stream.
   * </p>
   * @param  index  the index of the element to removed.
   * @return  the element that was removed from the list.
   * @exception  IndexOutOfBoundsException  if the index is out of range (index
   *                                        < 0 || index >= size( )).
   * 
   */
  public Object remove( int index ) {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }

    Object obj = get( index );
    // Only the index entry is dropped. The bytes stay in the file until trimToSize runs or the
    // list is serialized.
    objectIndex.remove( index );
    return( obj );
  } // remove( int )

  /**
   * Trims the capacity of this <tt>VirtualList</tt> instance to its
   * size.
   * <p>
   * An application can use this operation to minimize the storage of 
   * an <tt>VirtualList</tt> instance.
   * </p>
   * @exception  IOException  temporary file could not be trimmed
   */
  public void trimToSize( ) throws IOException {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }
    
    // create new temporary file and corresponding random access interface
    File oldFile = tempFile;
    tempFile = File.createTempFile( "VirtualList_", null, oldFile.getParentFile( ) );
    tempFile.deleteOnExit( );
    RandomAccessFile newFile = new RandomAccessFile( tempFile, "rw" );
    // write out all the object in new file
    Iterator objectIndexIt = objectIndex.iterator( );
    while( objectIndexIt.hasNext( ) ) {
      VirtualObject vo = (VirtualObject) objectIndexIt.next( );
      byte[] buf = new byte[ vo.getSize( ) ];
      objsFile.seek( vo.getFilePointer( ) );
      objsFile.read( buf, 0, buf.length );
      // Records are packed contiguously in index order. For example, entries of 80 bytes at
      // offsets 0 and 240 move to offsets 0 and 80. The shared entry is updated in place.
      vo.newFilePointer( newFile.getFilePointer( ) );
      newFile.write( buf );
    }

    // The loop reads from the old file, so the swap must come after every record has been copied.
    objsFile.close( );
    oldFile.delete( );
    objsFile = newFile;
    // This only shrinks the ArrayList capacity, and entries are not affected.
    objectIndex.trimToSize( );
  } // trimToSize( )
   
  /**
   * Destroys temporary file and anything else that is
   * needed to be removed.
   * <p>
   * Closes {@link File} and deletes it, and sets properties to garbage
   * collect.  If objects are being garbage collected, may want to
   * explicitly call <code>destroyObject()</code>.
   * </p>
   */ 
  public synchronized void destroyObject( ) {
    // A second call throws, which is why the shutdown hook tests the flag first.
    if( isDestroyed.booleanValue( ) ) {
      throw new RuntimeException( "Object already has been destroyed." );
    }
    
    if( tempFile != null ) {
      tempFile.delete( );
    }
    try {objsFile.close( ); } catch( Exception e ) { System.err.println( "Random file object already closed" ); }
    objsFile = null;
    objectIndex = null;
    // A list read back from a stream has no hook, and during shutdown a hook can't be removed.
    if( shutdownHook != null ) {
      try { Runtime.getRuntime( ).removeShutdownHook( shutdownHook ); } catch( IllegalStateException e ) { }
    }
    isDestroyed = new Boolean( true );
  } // destroyObject( )

  /**
   * Returns the number of bytes used by the temporary file.
   * @return  number of bytes used by temporary file
   * @exception  IOException temporary file could not be accessed
   * 
   */
  public long length( ) throws IOException {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }
    // The count includes bytes of removed and replaced elements until trimToSize runs.
    return( objsFile.length( ) );
  } // length( )

  /**
   * Output stream writer.
   * <p>
   * Writes the default fields followed by the stored bytes of each
   * object in index order.
   * </p>
   * 
   * @param  out  the current stream.
   * @exception  IOException  if a general I/O error occurs.
   * 
   */
  private void writeObject( ObjectOutputStream out ) throws IOException {
    synchronized( isDestroyed ) {
      if( isDestroyed.booleanValue( ) ) {
        throw new RuntimeException( "Object has been destroyed." );
      }
    }

    // This writes objectIndex (offsets and sizes), tempFile and the flag, but not objsFile, which
    // is transient. The raw record bytes follow in index order with no length prefix, and the
    // reader splits them using the sizes in the index.
    out.defaultWriteObject( );
    Iterator objectIndexIt = objectIndex.iterator( );
    while( objectIndexIt.hasNext( ) ) {
      VirtualObject vo = (VirtualObject) objectIndexIt.next( );
      byte[] buf = new byte[ vo.getSize( ) ];
      objsFile.seek( vo.getFilePointer( ) );
      objsFile.read( buf, 0, buf.length );
      // Exactly getSize bytes must be written per entry, or readObject will misalign every record
      // that follows.
      out.write( buf );
    }
  } // writeObject( ObjectOutputStream )

  /**
   * Input stream reader.
   * <p>
   * Reads the default fields and copies the stored bytes of each
   * object into a new temporary file.
   * </p>
   * 
   * @param  in  input stream to read serialized object from.
   * @exception  IOException  if an I/O error occurs.
   * @exception  ClassNotFoundException  if class of a serialized object
   *                                     cannot be found.
   * 
   */
  private void readObject( ObjectInputStream in ) 
    throws IOException, ClassNotFoundException {
    // The restored entries keep their original offsets, so each record is written back at its old
    // position. Gaps left by removed elements are never read because no entry points to them.
    in.defaultReadObject( );
    // The restored tempFile names the file of the list that was written out. That file is left to
    // that list, and this one gets a new temporary file.
    tempFile = File.createTempFile( "VirtualList_", null );
    tempFile.deleteOnExit( );
    objsFile = new RandomAccessFile( tempFile, "rw" );

    Iterator objectIndexIt = objectIndex.iterator( );
    while( objectIndexIt.hasNext( ) ) {
      VirtualObject vo = (VirtualObject) objectIndexIt.next( );
      byte[] buf = new byte[ vo.getSize( ) ];
      // This reads exactly getSize bytes or throws EOFException.
      in.readFully( buf );
      objsFile.seek( vo.getFilePointer( ) );
      objsFile.write( buf );
    }
  } // readObject( ObjectInputStream )

  // test method for class
  public static void main( String[] args ) {
    try {
      VirtualList test = new VirtualList( );
      long i = 0;
      while( i<1000 ) {
        test.add( new Long( i ) );
        i += 1;
      }

      // The same element is read before and after the round trip so the two printed values can be
      // compared.
      Long val = (Long) test.get( 34 );
      System.out.println( val );
      
      // writing
      ObjectOutputStream out = 
        new ObjectOutputStream( new FileOutputStream( "temp.ser" ) );
      out.writeObject( test );
      out.close( );
      
      // reading
      ObjectInputStream in = 
        new ObjectInputStream( new FileInputStream( "temp.ser" ) );
      test = (VirtualList) in.readObject( );
      in.close( );
      
      val = (Long) test.get( 34 );
      System.out.println( val );
    }
    catch( Exception e ){
      System.err.println("main failed: " + e.toString() );
    }
  } // main( String[] )
  
} // class VirtualList
