/*
 * Runs an updates command by passing each Element child, in order, to the shared parser's process
 * method with the same registry; children that are not Elements are skipped.
 */
package com.obnonor.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserFactory;

/**
 * This class handles updates tags.
 */
public class UpdatesExecutor extends ProtocolExecutor
{
    private ExtendedParser _parser;

    public UpdatesExecutor(){
        // The cast requires the factory's parser to be an ExtendedParser; otherwise construction
        // fails with a ClassCastException.
        _parser = (ExtendedParser)ParserFactory.getParser();
    }

    public void executeCommand( Element command, DocumentRegistry xmlDoc ) throws ObnonorException
    {
      for ( int i = 0; i < command.getChildCount(); i++ )
      {
        Object child = command.getChildAt(i);
        if ( child instanceof Element )
          _parser.process( (Element)child, xmlDoc);
      }
    }
}
