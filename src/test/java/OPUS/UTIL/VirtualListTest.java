/*
 * Exercises VirtualList, a list that keeps its elements as serialized records in a backing file,
 * through the calls a caller would make. setUp builds a fresh list in a JUnit temporary folder
 * before each test, and tearDown destroys it afterwards. Tests inspect the backing file by
 * counting names that start with "VirtualList_". Length checks follow from how records are
 * written: set and remove leave old bytes in the file, and trimToSize keeps only the live records.
 * readBack round-trips a list through Java serialization, and bytesOf gives the size of one
 * record.
 */
package OPUS.UTIL;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of VirtualList, one a job of the project, through the list as a
 * caller uses it.
 */
public class VirtualListTest {

  /**
   * The rule creates a new folder before each test and deletes it afterwards, so files one test
   * leaves behind never reach the next.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder( );

  /**
   * The no-argument constructor puts its file here; the test compares counts before and after
   * rather than expecting zero, because other files may share this directory.
   */
  private static final File systemTemp = new File( System.getProperty( "java.io.tmpdir" ) );

  private VirtualList list;

  @Before
  public void setUp( ) throws IOException {
    list = new VirtualList( folder.getRoot( ) );
  } // setUp( )

  @After
  public void tearDown( ) {
    // The exception is swallowed because tests that already destroyed the list would otherwise
    // fail here, since a second destroyObject throws.
    try { list.destroyObject( ); } catch( RuntimeException e ) { }
  } // tearDown( )

  // names of the VirtualList_ files in dir
  private static String[] listFiles( File dir ) {
    // The prefix filter counts only backing files, not the "example" folder or "temp.ser".
    return( dir.list( ( d, name ) -> name.startsWith( "VirtualList_" ) ) );
  } // listFiles( File )

  @Test
  public void createMakesFileInGivenFolder( ) throws IOException {
    // The list from setUp accounts for the one file.
    assertEquals( 1, listFiles( folder.getRoot( ) ).length );
    int before = listFiles( systemTemp ).length;
    VirtualList inTemp = new VirtualList( );
    assertEquals( before + 1, listFiles( systemTemp ).length );
    inTemp.destroyObject( );
    try {
      // A folder that does not exist must make the constructor throw IOException.
      new VirtualList( new File( folder.getRoot( ), "missing" ) );
      fail( "no IOException for a missing folder" );
    }
    catch( IOException e ) { }
  } // createMakesFileInGivenFolder( )

  @Test
  public void storeAndReadKeepsOrder( ) {
    list.addAll( Arrays.asList( "a", "c", Integer.valueOf( 3 ) ) );
    list.add( 1, "b" );
    assertEquals( Arrays.asList( "a", "b", "c", Integer.valueOf( 3 ) ), list );
    assertEquals( 4, list.size( ) );
    try {
      list.get( 4 );
      fail( "no IndexOutOfBoundsException" );
    }
    catch( IndexOutOfBoundsException e ) { }
    try {
      list.add( 5, "x" );
      fail( "no IndexOutOfBoundsException from add" );
    }
    catch( IndexOutOfBoundsException e ) { }
    // A failed add must leave the list unchanged, which the comparison after it confirms.
    try {
      list.add( new Object( ) );
      fail( "no RuntimeException for an element that is not serializable" );
    }
    catch( RuntimeException e ) { }
    assertEquals( Arrays.asList( "a", "b", "c", Integer.valueOf( 3 ) ), list );
  } // storeAndReadKeepsOrder( )

  @Test
  public void setReplacesAndKeepsOldBytes( ) throws IOException {
    list.addAll( Arrays.asList( "a", "b", "c" ) );
    long before = list.length( );
    assertEquals( "b", list.set( 1, "x" ) );
    assertEquals( Arrays.asList( "a", "x", "c" ), list );
    // The replacement is written as new bytes rather than over the old record, so the file grows
    // while the size stays three.
    assertTrue( list.length( ) > before );
    try {
      list.set( 0, new Object( ) );
      fail( "no RuntimeException for an element that is not serializable" );
    }
    catch( RuntimeException e ) { }
    assertEquals( Arrays.asList( "a", "x", "c" ), list );
  } // setReplacesAndKeepsOldBytes( )

  @Test
  public void removeKeepsFileLength( ) throws IOException {
    list.addAll( Arrays.asList( "a", "b", "c" ) );
    long before = list.length( );
    assertEquals( "a", list.remove( 0 ) );
    assertEquals( Arrays.asList( "b", "c" ), list );
    // Removal only drops the element from the list; its bytes stay, so the file length is
    // unchanged.
    assertEquals( before, list.length( ) );
  } // removeKeepsFileLength( )

  @Test
  public void lengthIsTempFileSize( ) throws IOException {
    list.addAll( Arrays.asList( "a", "b" ) );
    File file = new File( folder.getRoot( ), listFiles( folder.getRoot( ) )[ 0 ] );
    assertTrue( list.length( ) > 0 );
    assertEquals( file.length( ), list.length( ) );
  } // lengthIsTempFileSize( )

  @Test
  public void trimToSizePacksIntoNewFile( ) throws IOException {
    String oldName = listFiles( folder.getRoot( ) )[ 0 ];
    for( int i = 0; i < 10; i++ ) {
      list.add( "element " + i );
    }
    list.set( 3, "three" );
    list.remove( 0 );
    // The copy is taken before packing, so the later comparison does not depend on reading the
    // packed file.
    List expected = new ArrayList( list );
    // The live total is the sum of each remaining element's standalone size. After ten adds, one
    // set and one remove, the file holds eleven records but only nine are live, so it must be
    // larger than this total.
    long live = 0;
    for( Object element : expected ) {
      live += bytesOf( element ).length;
    }
    assertTrue( list.length( ) > live );
    list.trimToSize( );
    assertEquals( expected, list );
    // After packing, the file holds exactly the live records and nothing between them.
    assertEquals( live, list.length( ) );
    String[] packed = listFiles( folder.getRoot( ) );
    assertEquals( 1, packed.length );
    // Packing writes a file under a new name and removes the old one, so one file remains.
    assertNotEquals( oldName, packed[ 0 ] );
    list.destroyObject( );
    assertEquals( 0, listFiles( folder.getRoot( ) ).length );
  } // trimToSizePacksIntoNewFile( )

  @Test
  public void destroyDeletesFileAndRefusesCalls( ) throws IOException {
    list.addAll( Arrays.asList( "a", "b" ) );
    list.destroyObject( );
    assertEquals( 0, listFiles( folder.getRoot( ) ).length );
    try {
      list.get( 0 );
      fail( "no RuntimeException after destroyObject" );
    }
    catch( RuntimeException e ) {
      assertEquals( "Object has been destroyed.", e.getMessage( ) );
    }
    try {
      list.destroyObject( );
      fail( "no RuntimeException on a second destroyObject" );
    }
    catch( RuntimeException e ) {
      assertEquals( "Object already has been destroyed.", e.getMessage( ) );
    }
  } // destroyDeletesFileAndRefusesCalls( )

  @Test
  public void writeAndReadBackGivesEqualList( ) throws Exception {
    for( int i = 0; i < 5; i++ ) {
      list.add( Long.valueOf( i ) );
    }
    list.remove( 1 );
    list.set( 2, "two" );
    List expected = Arrays.asList( 0L, 2L, "two", 4L );
    VirtualList copy = readBack( list );
    assertEquals( expected, copy );
    // The copy adds no backing file to this folder; only setUp's list is counted.
    assertEquals( 1, listFiles( folder.getRoot( ) ).length );
    copy.destroyObject( );
    // The second round trip repeats the check on the packed file, where the removed and replaced
    // records no longer exist.
    list.trimToSize( );
    copy = readBack( list );
    assertEquals( expected, copy );
    copy.destroyObject( );
  } // writeAndReadBackGivesEqualList( )

  @Test
  public void unreadableRecordGivesNull( ) throws IOException {
    list.addAll( Arrays.asList( "a", "b" ) );
    File file = new File( folder.getRoot( ), listFiles( folder.getRoot( ) )[ 0 ] );
    RandomAccessFile raw = new RandomAccessFile( file, "rw" );
    // Zeroing the first four bytes damages the first record so it can no longer be deserialized.
    raw.write( new byte[ 4 ] );
    raw.close( );
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream( );
    // stderr is captured so the test can check that the failure was reported; the finally block
    // restores it even if the assertion fails.
    System.setErr( new PrintStream( printed, true ) );
    try {
      assertNull( list.get( 0 ) );
    }
    finally {
      System.setErr( err );
    }
    assertTrue( printed.size( ) > 0 );
    // Only the damaged record is lost; the second record is still read from its own place.
    assertEquals( "b", list.get( 1 ) );
  } // unreadableRecordGivesNull( )

  @Test
  public void restOfListWorksThroughJobs( ) {
    // contains, indexOf, toString, iteration and clear are checked only through their results on a
    // three-element list.
    list.addAll( Arrays.asList( "a", "b", "c" ) );
    assertTrue( list.contains( "b" ) );
    assertEquals( 2, list.indexOf( "c" ) );
    assertEquals( "[a, b, c]", list.toString( ) );
    StringBuilder seen = new StringBuilder( );
    for( Object element : list ) {
      seen.append( element );
    }
    assertEquals( "abc", seen.toString( ) );
    list.clear( );
    assertTrue( list.isEmpty( ) );
  } // restOfListWorksThroughJobs( )

  @Test
  public void exampleRoundTripsAndCleansUpAtExit( ) throws Exception {
    File dir = folder.newFolder( "example" );
    // The class's main runs in a separate JVM with java.io.tmpdir pointed at a fresh folder, so
    // its backing files land there and can be counted after the process ends.
    Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java",
        "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty( "java.class.path" ),
        "OPUS.UTIL.VirtualList" ).directory( dir ).start( );
    String out = new String( p.getInputStream( ).readAllBytes( ) );
    assertEquals( 0, p.waitFor( ) );
    // The output must be exactly two whitespace-separated tokens, each "34".
    assertEquals( Arrays.asList( "34", "34" ), Arrays.asList( out.trim( ).split( "\\s+" ) ) );
    assertTrue( new File( dir, "temp.ser" ).length( ) > 0 );
    // No backing file remains after exit, while temp.ser in the working directory stays.
    assertEquals( 0, listFiles( dir ).length );
  } // exampleRoundTripsAndCleansUpAtExit( )

  // the bytes one element takes in the list's file
  private static byte[] bytesOf( Object element ) throws IOException {
    // The packing check relies on each record taking exactly the bytes of a fresh
    // ObjectOutputStream holding that one object, header included.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
    ObjectOutputStream out = new ObjectOutputStream( bytes );
    out.writeObject( element );
    out.close( );
    return( bytes.toByteArray( ) );
  } // bytesOf( Object )

  // the list written to a stream and read back
  private static VirtualList readBack( VirtualList list ) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
    ObjectOutputStream out = new ObjectOutputStream( bytes );
    // The list's own serialization runs here. The object read back is separate, and the caller
    // must destroy it.
    out.writeObject( list );
    out.close( );
    ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray( ) ) );
    return( (VirtualList) in.readObject( ) );
  } // readBack( VirtualList )

} // class VirtualListTest
