package com.valtevik.saxon.transformer.xslt;

import java.io.IOException;
import java.io.Writer;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.plugin.transform.XSLMessageListener;

/**
 * This receives the messages from a Saxon transformation
 */
public class SaxonMessageWriter extends Writer {
  
  private StringBuilder buf = new StringBuilder();
  private String engineName;
  private XSLMessageListener messageListener;
  private static SaxonMessageWriter instance;
  
  private SaxonMessageWriter() {
  }
  
  public static SaxonMessageWriter getInstance() {
    if (instance == null) {
      instance = new SaxonMessageWriter();
    }
    return instance;
  }

  /**
   * @param engineName{String} A human readable name for the current engine
   */
  public void setEngineName(String engineName) {
    this.engineName = engineName;
  }
  
  /**
   * @param messageListener{XSLMessageListener} A message listener to send Saxon messages to
   */
  public void setMessageListener(XSLMessageListener messageListener) {
    this.messageListener = messageListener;    
  }
  
  /**
   * @see java.io.Writer#write(char[], int, int)
   */
  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    
    // Text is buffered until a newline, so each line of a message becomes one listener message;
    // the newline itself is dropped.
    for (int i = off; i < off + len; i ++) {
      char c = cbuf[i];
      if (c == '\n') {
        flush();
      } else {
        buf.append(c);
      }
    }
    
  }

  /**
   * @see java.io.Writer#flush()
   */
  @Override
  public void flush() throws IOException {
    // Empty lines are never reported, and repeated flushes send nothing twice.
    if (buf.length() > 0) {
      DocumentPositionedInfo dpi = new DocumentPositionedInfo(
          -1,
          '[' + engineName + "] " + buf.toString(), 
          null,
         -1,
         -1);
     
      // Without a listener the line is discarded, but the buffer is still cleared.
      if (messageListener != null) {
        messageListener.message(dpi);
      }
      buf.setLength(0);
    }
  }

  /**
   * @see java.io.Writer#close()
   */
  @Override
  public void close() throws IOException {
    // Closing only flushes the pending partial line; the shared writer stays usable afterwards.
    flush();
  }
}
