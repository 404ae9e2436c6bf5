package unnamed;

import com.obnonor.util.XmlUtils;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Representation of HTML code. Each HtmlNode represents one piece of HTML
 * (text, link, paragraph, break, rule or image) and is part of a doubly
 * linked list of nodes.
 */

public class HtmlNode {
  /*============================================================================
                         	   Instance Variables
  ============================================================================*/
  private final int KIND_NONE            = 0;
  private final int KIND_TEXT            = 1;
  private final int KIND_PARAGRAPH_OPEN  = 2;
  private final int KIND_PARAGRAPH_CLOSE = 3;
  private final int KIND_BREAK           = 4;
  private final int KIND_RULE            = 5;
  private final int KIND_LINK            = 6;
  private final int KIND_IMAGE           = 7;
  private final int KIND_PARAGRAPH_EMPTY = 8;
  int kind;
  String text;
  FontStyle style;
  Hashtable attributes;
  HtmlNode previous = null;
  HtmlNode next = null;
  String command;
  String tooltip;
  /*============================================================================
                         	  Constructor
  ============================================================================*/
  public HtmlNode() {
    text = null;
    command = null;
    tooltip = null;
    style = null;
    kind = KIND_NONE;
  }
/**
 * Constructs a node holding the given text.
 */
  public HtmlNode(String text) {
    this();
    this.text = text;
  }
/**
 * Constructs a new instance of HtmlNode with the values provided.</p>
 *
 * The FontStyle is cloned to save the current state/definition of the style
 * and the attributes are deep-copied.
 */
  public HtmlNode(Hashtable attributes, FontStyle style, String text) {
    // Style and attributes must not be null here; detectKind reads the attributes before cloning
    // gives the node its own copies.
    this(text);
    this.style = (FontStyle)style.clone();
    this.attributes = deepCopy(attributes);
    this.kind = detectKind(attributes);
  }
/**
 * Detect type of node based on presence of tags in attributes.
 */
  protected int detectKind(Hashtable attributes) {
    // Checks run in a fixed order, so a node holding both "br" and "p" counts as a break; with no
    // known tag it is text.
    int result = KIND_NONE;
    if(attributes.get("br") != null) {
      result = KIND_BREAK;
    } else if(attributes.get("p") != null) {
      result = KIND_PARAGRAPH_OPEN;
    } else if(attributes.get("p/") != null) {
      result = KIND_PARAGRAPH_EMPTY;
    } else if(attributes.get("\\p") != null) {
      result = KIND_PARAGRAPH_CLOSE;
    } else if(attributes.get("img") != null) {
      result = KIND_IMAGE;
    } else if(attributes.get("hr") != null) {
      result = KIND_RULE;
    } else if(attributes.get("link") != null) {
      result = KIND_LINK;
    } else {
      result = KIND_TEXT;
    }
    return result;
  }
/*============================================================================
                    Access Methods for Object Management
============================================================================*/
  
  public void clear() {
    this.text = null;
    this.style = null;
    if(this.attributes != null) {
    	this.attributes.clear();
    	this.attributes = null;
    }

    this.previous = null;
    this.next = null;
  }
/*============================================================================
                    Access Methods for Linked List
============================================================================*/
/**
 * Sets the next HtmlNode to the parameter HtmlNode.
 */
  public void setNext(HtmlNode next) {
    this.next = next;
  }

/**
 * Gets the next HtmlNode object.
 */
  public HtmlNode getNext() {
    return(this.next);
  }
/**
 * Sets the previous HtmlNode.
 */
  public void setPrevious(HtmlNode previous) {
    this.previous = previous;
  }

/**
 * Gets the previous HtmlNode object. 
 */
  public HtmlNode getPrevious() {
    return this.previous;
  }
/*============================================================================
                    Access Methods for HtmlNode Data
============================================================================*/
/**
 * Sets the text of the current node
 */
public void setText(String text) {
	 this.text = text;
}
/**
 * Gets the plain text.
 */

  public String getText() {
    // Always the unmasked text.
    return(getDisplayText(false));
  }
/** 
 * Gets the text.
 * @param raw If true then return a masked password. If false then return the plain text.
 */
  public String getDisplayText(boolean raw) {
    // A true flag gives the masked text, with no HTML.
    String text = null; 
    if(raw) {
      text = getMaskedText();
    } else {
      text = this.text;
    }
  
    return(text);
  }

  public boolean isImage() {
  	return this.kind == KIND_IMAGE ? true: false;
  }

  public boolean isLink() {
  	return this.kind==KIND_LINK ? true:false;
  }
  
/**
 * Get HTML based on parameter setting. If displaytext is true then return
 * the html of the text, else the raw text.
 */
  public String getHtml(boolean displayText) {
    String html = null; 
    if(displayText) {
      html = toHtml(this.text);
    } else {
      html = getRawText();
    }
    return(html);
  }

  public String getRawText() {
    return(this.text);
  }
/**
 * Converts the current HtmlNode to the corresponding html.
 */
  public String toHtml(String displayText) {
    StringBuffer buffer = new StringBuffer();
    String openTag = null;
    switch(this.kind) {
      case KIND_TEXT: {
        appendHtml(buffer, displayText);
        break;
      } case KIND_PARAGRAPH_OPEN: {
        buffer.append("<p");
        openTag = (String)this.attributes.get("p");
        if(openTag != null && openTag.length() > 0) {
          buffer.append(openTag);
        }
        buffer.append(">");
        break;
      } case KIND_PARAGRAPH_CLOSE: {
        buffer.append("</p>");
        break;
      } case KIND_BREAK: { 
        buffer.append("<br");
        openTag = (String)this.attributes.get("br");
        if(openTag != null && openTag.length() > 0) {
          buffer.append(openTag);
        }
        buffer.append("/>");
        break;
      } case KIND_LINK: {
        appendHtml(buffer, displayText);
        break;
      } case KIND_RULE: {
        buffer.append("<hr/>");
        break;
      } case KIND_PARAGRAPH_EMPTY: {
        buffer.append("<p");
        openTag = (String)this.attributes.get("p");
        if(openTag != null && openTag.length() > 0) {
          buffer.append(openTag);
        }
        buffer.append("/>");
        break;
      }
    }
    return(buffer.toString());
  }
/**
 * Converts the current HtmlNode to the corresponding html.
 */
  protected void appendHtml(StringBuffer buffer, String displayText) {
    String key = null;
    Object value = null;
    Stack stack = new Stack();
    int index,location;
    String line = null;
    // Each attribute key becomes an open tag; keys go on a stack so the closing tags come out in
    // reverse order.
    Enumeration keys = this.attributes.keys();
    if(keys != null && keys.hasMoreElements()) {
      key = null;
      value = null;
      while(keys.hasMoreElements()) { // Append array of tags and attributes
        key = (String)keys.nextElement();
        stack.push(key);
        buffer.append("<"); // beginTag
        buffer.append(key);
        value = this.attributes.get(key);
        if(value instanceof String) {
          line = (String)value;
          if(line.length() > 0) {
            // A string value equal to its key is not repeated in the tag.
            if(!line.equals(key)) {
              buffer.append(line);
            }
          }
        } else if(value instanceof Hashtable) {
          Hashtable table = (Hashtable)value;
          Enumeration attributes = table.keys();
          if(attributes != null && attributes.hasMoreElements()) {
            String attributeKey = null;
            String attributeValue = null;
            while(attributes.hasMoreElements()) {
              attributeKey = (String)attributes.nextElement();
              attributeValue = (String)table.get(attributeKey);
              // Nested table entries with null or empty values are left out.
              if(attributeValue != null && attributeValue.length() > 0) {
                buffer.append(" ");
                buffer.append(attributeKey);
                buffer.append(" = ");
                buffer.append("\"");
                buffer.append(attributeValue);
                buffer.append("\"");
              }
            }
          }
        }
        buffer.append(">"); // endTag
      }
    }
    // For text elements we must break on line feeds
    index = 0;
    line = displayText;
    location = line.indexOf('\n');
    while(location != -1) {
      buffer.append(XmlUtils.encode(line.substring(index, location)));
      buffer.append("<br/>");
      // After substring, index stays 0, so each pass cuts from the start of the shorter rest.
      if(location < line.length()) {
        line = line.substring(location+1);
        location = line.indexOf('\n');
      } else {
        location = -1;
      }
    }
    buffer.append(XmlUtils.encode(line));
    value = null;
    // Append close tag
    index = 0;
    location = stack.size();
    // The size is read once because each pop shrinks the stack.
    while(index < location) {
      line = (String)stack.pop();
      if(line != null) {
        buffer.append("</");
        buffer.append(line);
        buffer.append(">");
      }
      index++;
    }
  }
/**
 * Determines if the current HtmlNode fragment is a block element.
 */
  public boolean isBlock() {
    boolean isBlock = false;
    switch(this.kind) {
      case KIND_PARAGRAPH_OPEN: 
      case KIND_PARAGRAPH_EMPTY:
      case KIND_PARAGRAPH_CLOSE: 
      case KIND_RULE:  
      case KIND_BREAK: {
        isBlock = true;
      }
    }
    return(isBlock);
  }
/**
 * Sets up a link for the onCommand operation. 
 */
  public void setCommand(String command, String tooltip) {
    this.command = command;
    this.tooltip = tooltip;
    // A null command leaves the kind unchanged, so passing null never turns a link back into text.
    if(this.command != null) {
      this.kind = KIND_LINK;
    }
  }
/**
 * Returns the command value.
 */
  public String getCommand() {
    return this.command;
  }
/**
 * Returns the tooltip value
 */
  public String getTooltip() {
    return tooltip;
  }
/**
 * Insert another item into the list
 */
  public void insertNode(HtmlNode next) {
    // Needs a successor; on the last node getNext() is null and this throws.
    HtmlNode remaining = getNext();
    remaining.setPrevious(next);
    next.setNext(remaining);
    next.setPrevious(this);
    setNext(next);
  }
/*============================================================================
                    Access Methods for Additional Data
============================================================================*/
  
/**
 * Gets the style
 */
  public FontStyle getStyle() {
    return this.style;
  }
  
/**
 * Returns a copy of the local attributes
 */
  protected Hashtable copyAttributes() {
    return deepCopy(this.attributes);
  }
  /**
  * Copies a hashtable with all contained Hashtables also copied to avoid direct referencing
  */
   protected Hashtable deepCopy(Hashtable in) {
   	Hashtable out = new Hashtable();
   	Object key=null,value=null;
   	if(in!=null) {
   		Enumeration keys = in.keys();
   		while(keys.hasMoreElements()) {
   			key = keys.nextElement();
   			value = in.get(key);
   			if(value instanceof Hashtable) {
   				value = deepCopy((Hashtable)value);
   			}
   			out.put(key,value);
   		}
   	}
   	return out;
   }
  
/**
 * Returns true if this is a html text fragment.
 */
public boolean isText() {
  return (this.kind == KIND_TEXT || this.kind == KIND_LINK ? true : false);
}
/* =============================================================================
                            Layout/Rendering
=============================================================================  */
/**
 * Lays out this node according to its kind, appending LayoutFragments to
 * the given text line and creating new text lines as needed.
 *
 * @param maxWidth Width of the container
 * @param head The current text line.
 * @param wrap true if we want to create lines based on container and word size.
 * @return the text line on which layout continues.
 */
  public TextLine layout(int maxWidth, TextLine head, boolean wrap) {
    switch(this.kind) {
      case KIND_NONE: {
        break;  
      } case KIND_TEXT: {
        head = layoutText(maxWidth, head, wrap);
        break;
      } case KIND_LINK: {
      	head = layoutText(maxWidth, head, wrap);
      	break;
      } case KIND_PARAGRAPH_OPEN: {
        head = layoutParagraph(maxWidth, head);
        break;
      } case KIND_PARAGRAPH_CLOSE: {
        head = layoutParagraphEnd(maxWidth, head);
        break;
      } case KIND_RULE: {
        head = layoutRule(maxWidth, head);
        break;
      } case KIND_PARAGRAPH_EMPTY: {
        head = layoutParagraph(maxWidth, head);
        break;
      } case KIND_BREAK: {
        head = layoutBreak(maxWidth, head);
        break;
      }
    }
    return head;
  }

/**
 * Returns true if we want to create boxes when processing layout for this
 * node (rules and links).
 */
  public boolean needsBox() {
    return(this.kind == KIND_RULE || this.kind == KIND_LINK);
  }
/**
 * Adds a line break fragment if the current line has no fragments yet and
 * starts a new text line.
 */
  public TextLine layoutBreak(int maxWidth, TextLine head) {
    // The break fragment is added only on an empty line, with its column one past the end of the
    // line before, unless that line ended at column 0.
    if(head.getRunCount() == 0) {
      // An empty current line relies on a further line being reachable via getNext().
      int startColumn = head.getNext().getLastRunEnd();
      if(startColumn > 0) {
        startColumn++;
      }
  
      FontMetrics measurements = this.style.getFontMetrics2();
      LayoutFragment run = new LayoutFragment();
      run.setOwner(this);
      run.setStartColumn(startColumn);
      run.setEndColumn(startColumn);
      run.setStartIndex(0);
      run.setEndIndex(0);
      run.setWidth(0);
      run.setFontMetrics(measurements);
      run.setLineBreak(true);
      head.addRun(run);
    }
    // Create a new text line when done      
    TextLine next = new TextLine();
    head.insertAfter(next);
    return next;
  }
/**
 * Terminates the previous line and adds a LayoutFragment that represents
 * a line break.
 */
  public TextLine layoutRule(int maxWidth, TextLine head) {
    int startColumn = 0;
  
    // A line that already holds fragments is closed first, so the rule starts on a line of its
    // own.
    if(head.getRunCount() > 0) {
      startColumn = head.getLastRunEnd();
      TextLine next = new TextLine();
      head.insertAfter(next);
      head = next;
    } else {
      startColumn = head.getNext().getLastRunEnd();
    }
    if(startColumn > 0) {
      startColumn++;
    }
  
    // Add the line break fragment spanning the full width
    FontMetrics measurements = this.style.getFontMetrics2();
    LayoutFragment run = new LayoutFragment();
    run.setOwner(this);
    run.setStartColumn(startColumn);
    run.setEndColumn(startColumn);
    run.setStartIndex(0);
    run.setEndIndex(0);
    // Rule and paragraph fragments take the full container width.
    run.setWidth(maxWidth);
    run.setFontMetrics(measurements);
    run.setLineBreak(true);
    head.addRun(run);
  
    // Start a new text line after this one
    TextLine next = new TextLine();
    head.insertAfter(next);
    return next;
  }
/**
 * Terminates the previous line and adds a LayoutFragment that represents
 * a line break.
 */
  public TextLine layoutParagraph(int maxWidth, TextLine head) {
    int startColumn = 0;
  
    if(head.getRunCount() > 0) {
      startColumn = head.getLastRunEnd();
      TextLine next = new TextLine();
      head.insertAfter(next);
      head = next;
    } else {
      startColumn = head.getNext().getLastRunEnd();
    }
  
    if(startColumn > 0) {
      startColumn++;
    }
  
    // Add the line break fragment spanning the full width
    FontMetrics measurements = this.style.getFontMetrics2();
    LayoutFragment run = new LayoutFragment();
    run.setOwner(this);
    run.setStartColumn(startColumn);
    run.setEndColumn(startColumn);
    run.setStartIndex(0);
    run.setEndIndex(0);
    run.setWidth(maxWidth);
    run.setFontMetrics(measurements);
    run.setLineBreak(true);
    head.addRun(run);
  
    // Start a new text line after this one
    TextLine next = new TextLine();
    head.insertAfter(next);
    return next;
  }
/**
 * Terminates the previous line and adds a LayoutFragment that represents
 * a line break on a new line.
 */
  public TextLine layoutParagraphEnd(int maxWidth, TextLine head) {
    int startColumn = 0;
  
    // Unlike the opening paragraph, a new line is always started, even if this one is empty.
    startColumn = head.getLastRunEnd();
    if(startColumn > 0) {
      startColumn++;
    }
  
    // Start a new text line for the line break fragment
    TextLine next = new TextLine();
    head.insertAfter(next);
    head = next;
  
    // Add the line break fragment spanning the full width
    FontMetrics measurements = this.style.getFontMetrics2();
    LayoutFragment run = new LayoutFragment();
    run.setOwner(this);
    run.setStartColumn(startColumn);
    run.setEndColumn(startColumn);
    run.setStartIndex(0);
    run.setEndIndex(0);
    run.setWidth(maxWidth);
    run.setFontMetrics(measurements);
    run.setLineBreak(true);
    head.addRun(run);
  
    // Start a new text line after this one
    next = new TextLine();
    head.insertAfter(next);
    return next;
  }
/**
 * Returns the text, replaced by asterisks when the style requires masking.
 */
  protected String getMaskedText() {
    String maskedText = this.text;
    // Masking keys off the style's isWrap flag; "abc" becomes "***", and null or empty text is
    // returned as it is.
    if(this.style.isWrap()) {
      int length = maskedText.length();
      if(length > 0) {
        StringBuffer mask = new StringBuffer();
        int index = 0;     
        while(index < length) {
          mask.append("*");
          index++;
        }
        maskedText = mask.toString();
      }
    }
    return(maskedText);
  }
/**
 * Lays out the text of this node, breaking lines on line feeds and, when
 * wrap is set, where the width of the container is exceeded.
 */
  public TextLine layoutText(int maxWidth, TextLine head, boolean wrap) {
    int endIndex = 0;
    int startCursor = 0;
  
    // Setup for current text line
    int width = head.getWidth();
    int runCount = head.getRunCount();
  
    int startCol;
    if(runCount > 0) {
      // Add a character after last layout fragment
      startCol = head.getLastRunEnd();
    } else {
      // We are calculating this on a new line fragment at beginning
      startCol = head.getNext().getLastRunEnd();
    }
    // One column is skipped after a block node; this needs a previous node.
    if(getPrevious().isBlock()) {
      startCol++;
    }
  
    String maskedText = this.getMaskedText();
    FontMetrics measurements = this.style.getFontMetrics2();
  
    if(maskedText != null && maskedText.length() > 0) {
      StringCharacterIterator iterator = new StringCharacterIterator(maskedText);
      boolean whiteSpace = false;
  
      // Scan the text placing as many text characters as possible
      // on this line. We may have to loop across many lines
      int lastWhiteSpace = -1;
      int oldWidth1 = 0;
      for(char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
        int charWidth = measurements.charWidth(c);
        width += charWidth;
        endIndex++; // Next Place to put a character
  
        // Keep track of white space so we can break on it
        whiteSpace = false;
        if(Character.isWhitespace(c)) {
          whiteSpace = true;
          lastWhiteSpace = endIndex;
          oldWidth1 = width;
        }
  
        // A fragment ends on a line feed, or, with wrap set, when the running width passes
        // maxWidth.
        if((wrap && width > maxWidth) || c == '\n') {
          // There is no room
          LayoutFragment run = new LayoutFragment();
          run.setOwner(this);
          run.setFontMetrics(measurements);
  
          run.setStartColumn(startCol);
          run.setStartIndex(startCursor);
  
          int endCursor;
          int endCol;
          if(c == '\n') {
            // The line feed stays out of the fragment and its width, and the next line starts
            // after it.
            endCursor = endIndex - 1;
            endCol = startCol + (endCursor - startCursor);
            run.setLineBreak(true);
            run.setEndColumn(endCol);
            run.setEndIndex(endCursor);
            run.setWidth(width - charWidth - head.getWidth());
  
            width = 0;
            startCol = endCol + 1;
            startCursor = endIndex;
          } else if(whiteSpace) {
            endCursor = endIndex - 1;
            endCol = startCol + (endCursor - startCursor);
            run.setEndColumn(endCol);
            run.setEndIndex(endCursor);
            run.setWidth(width - charWidth - head.getWidth());
  
            width = charWidth;
            startCol = endCol + 1;
            startCursor = endCursor;
          } else if(lastWhiteSpace != -1) {
            // Break at the last white space
            endCursor = lastWhiteSpace;
            endCol = startCol + (endCursor - startCursor);
            run.setEndColumn(endCol);
            run.setEndIndex(endCursor);
            run.setWidth(oldWidth1 - head.getWidth());
  
            width = width - oldWidth1;
            startCol = endCol + 1;
            startCursor = lastWhiteSpace;
          } else if(runCount != 0) {
          	// The line already holds other fragments: continue on a new line
          	runCount = 0;
          	startCol++;
            width = width - head.getWidth();
            TextLine next = new TextLine();
            head.insertAfter(next);
            head = next;
            continue;
          } else {
            endCursor = endIndex - 1;
            endCol = startCol + (endCursor - startCursor);
            run.setEndColumn(endCol);
            run.setEndIndex(endCursor);
            run.setWidth(width - charWidth - head.getWidth());
  
            width = charWidth;
            startCol = endCol + 1;
            startCursor = endCursor;
          }
  
          // Add new line to the pile
          head.addRun(run);          
          lastWhiteSpace = -1;
          oldWidth1 = 0;
          runCount = 0;
  
          // Create a new text line
          TextLine next = new TextLine();
          head.insertAfter(next);
          head = next;
        }
      }
    }
  
    // Always true, so even empty text adds a fragment, one with no characters.
    if(startCursor <= endIndex) {
      int endCol = startCol + (endIndex - startCursor);
      LayoutFragment run = new LayoutFragment();
  
      run.setOwner(this);
  
      run.setStartColumn(startCol);
      run.setStartIndex(startCursor);
      run.setEndColumn(endCol);
      run.setEndIndex(endIndex); 
      run.setWidth(width - head.getWidth());
      run.setFontMetrics(measurements);
      head.addRun(run);
    }
    return(head);
  }
  
  public void paint(Graphics graphics, int x, int y) {
    return;
  }
  
  public void split(int index) {
    String remaining = "";
    HtmlNode node = null;
  
    if(this.text != null) {
      // Throws if index is beyond the text; an index at the end leaves the node unchanged.
      remaining = this.text.substring(index);
      if(remaining != null && remaining.length() > 0) {
        this.text = this.text.substring(0, index);
  
        Hashtable attributes = copyAttributes();
        FontStyle style = (FontStyle)this.style.clone();
  
        // The new node holds the rest, with copies of attributes and style and the same command,
        // placed right after this one.
        node = new HtmlNode(attributes, style, remaining);
        node.setCommand(this.command, this.tooltip);
        insertNode(node);
      }
    }
  }
  
  public void applyStyle(String tag) {
    // The style is cloned before parsing so other nodes sharing the old one are not changed.
    this.style = (FontStyle)this.style.clone();
    Hashtable attributes = this.style.parseStyleAttributes(tag, this.attributes, command, tooltip);
    if(attributes != null) {
    	setCommand((String)attributes.get("onCommand" ), (String)attributes.get("tooltip"));
    }
  }
}
