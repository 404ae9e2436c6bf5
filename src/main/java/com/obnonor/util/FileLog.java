package com.obnonor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class implements the Log interface.  All of the output is sent to the
 * underlying File object passed into the constructor.
 *
 */
public class FileLog extends LogAdapter
{

/**
 * The stream used for output.
 */
private PrintStream _stream = null;

/**
 * This constructor creates a File Log for the given file.
 *
 * @param file The file to write the contents of this log to.
 * @throws FileNotFoundException i.e. permissions or file isn't found
 */
public FileLog( File file ) throws FileNotFoundException
 {
 // Opening the stream truncates an existing file rather than appending. The PrintStream does not
 // autoflush, so lines may sit in its buffer until close.
 _stream = new PrintStream( new FileOutputStream( file ) );
 }

/**
 * @see LogAdapter#output( int, String )
 */
protected void output( int level, String msg )
 {
 // The level is ignored here; every entry that reaches output is written, and debug filtering has
 // already happened in LogAdapter.
 _stream.println( msg );
 }

/**
 * Closes the file output.
 */
public void finalize() {
	// The stream is closed only when the collector finalizes this log, so buffered lines may never
	// reach the file if that does not happen.
	_stream.close();
}

}
