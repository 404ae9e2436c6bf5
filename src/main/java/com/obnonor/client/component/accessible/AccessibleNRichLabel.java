/*
 * Exposes an NRichLabel to assistive technology. It reports the label as text when the label is
 * scrolled or editable, and as a plain label otherwise, and it answers character, word and
 * sentence queries over the label's text. The constructor registers this object as a text listener
 * on the label, so each text event is relayed as an accessible-text property change. Word and
 * sentence lookups build a fresh java.text.BreakIterator over the label's current text on every
 * call, so nothing about the text is cached between queries. Character attributes are copied from
 * the label's own attribute object into a Swing attribute set.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.richtext.CharacterAttributes;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.swing.ImageIcon;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * <P>Support for ADA - the class to provide accessibility for
 * {@link com.obnonor.client.component.NRichLabel NRichLabel}
 * Implements AccessibleText interface.
 */
public class AccessibleNRichLabel extends AccessibleNComponent implements javax.accessibility.AccessibleText,NTextListener {

    /**
     * The wrapped label; every query below reads from it, and the constructor sets it once.
     */
    private NRichLabel nrichlabel;
    static int count = 0;
   
    private static final boolean NEXT     = true;
    private static final boolean PREVIOUS = false;
    
    public AccessibleNRichLabel(NRichLabel nrichlabel) {
	super(nrichlabel);
        this.nrichlabel = nrichlabel;
        // The same listener is added under IDs 0, 1 and 2, and onTextEvent ignores the ID, so
        // events under all three IDs are handled alike.
        nrichlabel.addNTextListener(this,0);
        nrichlabel.addNTextListener(this,1);
        nrichlabel.addNTextListener(this,2);
    }

    /**
     * An explicitly set name wins. Otherwise only a static, read-only label is named by its plain
     * text; scrolled or editable labels get null here, and their content is reachable through
     * getAccessibleText instead.
     */
    public String getAccessibleName() {
        if (accessibleName != null) return accessibleName;

	if (!nrichlabel.isScrolled() && !nrichlabel.isEditable()) {
            String name = nrichlabel.getPlainText();
            if (name != null) return name;
	}
	return null;
    }

    
    /**
     * Scrolled and editable labels both report TEXT, which are the same two cases in which
     * getAccessibleText returns this object; only a label that is neither reports LABEL.
     */
    public javax.accessibility.AccessibleRole getAccessibleRole()
    {
	if (nrichlabel.isScrolled()) {
	    return javax.accessibility.AccessibleRole.TEXT;
	} else if (nrichlabel.isEditable()) {
	    return javax.accessibility.AccessibleRole.TEXT;
	} else { 
	    return javax.accessibility.AccessibleRole.LABEL;
	}
    }

    public javax.accessibility.AccessibleStateSet getAccessibleStateSet() {
	javax.accessibility.AccessibleStateSet states = super.getAccessibleStateSet();
	if (nrichlabel.isEditable()) {
	    states.add(javax.accessibility.AccessibleState.EDITABLE);
	}
	// Exactly one of SINGLE_LINE or MULTI_LINE is added, depending on supportsMultiline.
	if (!nrichlabel.supportsMultiline())
	    states.add(javax.accessibility.AccessibleState.SINGLE_LINE);
	else
	    states.add(javax.accessibility.AccessibleState.MULTI_LINE);	    
	return states;
    }

    
    /**
     * Returns null for a static label, so the AccessibleText methods of this class are reached
     * through the context only when the label is editable or scrolled.
     */
    public javax.accessibility.AccessibleText getAccessibleText() {
        if (nrichlabel.isEditable() || nrichlabel.isScrolled()) {
            return this;	
	}
	else  {
	    return null;
	}
    }
   
    void throwException()
    {
	throw new RuntimeException(""+this+".getIndexAtPoint(), nrichlabel = "+nrichlabel);
    }

    /**
     * The label's own hit test maps the point to a cursor index; p must be non-null because its
     * fields are read directly.
     */
    public int getIndexAtPoint(Point p) {
	return nrichlabel.getCursorIndexAt(p.x,p.y);
    }

    public Rectangle getCharacterBounds(int i){
	return nrichlabel.getCharacterBounds(i);
    }

    /**
     * Builds a new set on every call, and each StyleConstants setter adds one key, so the result
     * always carries all ten keys taken from the label's attributes at index i.
     */
    public javax.swing.text.AttributeSet getCharacterAttribute(int i){
	CharacterAttributes attrs = nrichlabel.getAttributesAtIndex(i);
	SimpleAttributeSet set = new SimpleAttributeSet();
	StyleConstants.setBold(set, attrs.isBold());
	StyleConstants.setItalic(set, attrs.isItalic());
	StyleConstants.setSubscript(set, attrs.isSubscript());
	StyleConstants.setSuperscript(set, attrs.isSuperscript());
	StyleConstants.setUnderline(set, attrs.isUnderline());
	StyleConstants.setStrikeThrough(set, attrs.hasStrikethrough());
	StyleConstants.setFontFamily(set, attrs.getFontFamily());
	StyleConstants.setFontSize(set, attrs.getFontSize());
	StyleConstants.setBackground(set, attrs.getBackground());
	StyleConstants.setForeground(set, attrs.getForeground());
	return set;
    }

    /**
     * Counts the characters of the plain text.
     */
    public int getCharCount(){
	return nrichlabel.getPlainText().length();
    }

    /**
     * The caret is reported as the selection start position, the same value that getSelectionStart
     * returns.
     */
    public int getCaretPosition(){
	return nrichlabel.getStartTextPosition();
    }

    /**
     * An index outside 0 to length-1 of getText yields null before the part is checked, and an
     * unknown part also yields null. For example, with text "ab", CHARACTER and index 1 give "b".
     */
    public String getAtIndex(int part, int index) {
	if ((index < 0) || (index >= nrichlabel.getText().length())) {
	    return null;
	}
	switch( part )
	{
	default:
	    return null;
	    
      case javax.accessibility.AccessibleText.CHARACTER:
	return nrichlabel.getText().substring( index, index+1 );
	
      case javax.accessibility.AccessibleText.WORD:
	return getTextAt(index, java.text.BreakIterator.getWordInstance() );
	
      case javax.accessibility.AccessibleText.SENTENCE:
	return getTextAt(index, java.text.BreakIterator.getSentenceInstance() );
	}
    }
    
    /**
     * Returns the segment that contains index: preceding(index+1) finds the boundary at or before
     * index, and following(index) finds the first boundary after it. For "hi there" with a word
     * iterator and index 4, preceding(5) is 3 and following(4) is 8, giving "there". A missing
     * boundary (-1) falls back to index itself.
     */
    private String getTextAt(int index, java.text.BreakIterator sentenceInst )
    {
	String text = nrichlabel.getText();
	sentenceInst.setText( text );
	int before = sentenceInst.preceding( index + 1 );
	if( before == -1 ) before = index;
	int after = sentenceInst.following( index );
	if( after == -1 ) after = index;
	return text.substring( before, after );
    }
    
    /* Return the index of the character start of the next word in the
       forward or backward direction, or -1 if there is none. */
    private int findWordLimit(int index,
			      java.text.BreakIterator words,
			      boolean forward,
			      String[] txt )
    {
	String text = txt[0];
	
	// Move after current word (so we don't get the same word)
	int last = (forward ? words.following( index ) : words.preceding( index ));
	int current = (forward ? words.next() : words.previous());
	while( current != java.text.BreakIterator.DONE )
	{
	    // Segments without a letter, such as spaces or punctuation, are passed over. For "hi
	    // there" going forward from index 0: last is 2 and current is 3, the segment " " has no
	    // letter, then last becomes 3 and current becomes 8, and "there" holds a letter, so 3 is
	    // returned.
	    boolean foundLetter = false;
	    int start = Math.min( current, last );
	    int end = Math.max( current, last );
	    
	    // Look through string between last `current' stopping place.
            // Does the string contain a letter?
	    
	    for( int i = start; i < end; i++ )
	    {
		if(Character.isLetter( text.charAt( i ) ) )
		{
		    foundLetter = true;
		    break;
		}
        	}
	    
	    // Going backward, last is the end of the lettered segment, not its start; getBeforeIndex
	    // recovers the start with preceding.
	    if(foundLetter ) return last;
	    last = current;
	    current = (forward ? words.next() : words.previous());
	}
	// prevent wrap to end of words
	return -1;
    }

    public String getAfterIndex(int part, int index)
    {
	String text = nrichlabel.getText();
	if (index < 0 || index >= text.length())
	{
	    return null;
	}
	switch(part)
	{
	default:
	    return null;

	case javax.accessibility.AccessibleText.CHARACTER:
	    if (index+1 >= text.length())
	    {
		return null;
	    }
	    return text.substring(index+1,index+2);

	case javax.accessibility.AccessibleText.WORD:
	{
	    java.text.BreakIterator words
		= java.text.BreakIterator.getWordInstance();
	    words.setText(text);
	    int next = findWordLimit(index, words, true, new String[] {text} );
	    // The word after must begin before the end of the text.
	    if (next == -1 || next >= text.length())
	    {
		return null;        // index is after the last word
	    }

	    // Found, get next word end to return string...
	    int end = words.following( next );
	    if( end == -1 )
	    {
		return null;
	    }
	    return text.substring(next, end);
	}
	    
	case javax.accessibility.AccessibleText.SENTENCE:
	{
	    java.text.BreakIterator sentenceInst
		= java.text.BreakIterator.getSentenceInstance();
	    sentenceInst.setText(text);
	    // following(index) is the start of the next sentence; if it equals the length, there is
	    // none.
	    int after = sentenceInst.following(index);
	    // The sentence after must begin before the end of the text.
	    if (after == -1 || after >= text.length())
	    {
		return null;	// No sentence after
	    }
	    int end = sentenceInst.following(after);
	    if (end == -1)
	    {
		return null;
	    }
	    return text.substring(after, end);
	}
	}
    }
 
/**
 * Valid indexes run from 0 to length-1. For "hi there" with WORD and index 5, findWordLimit
 * returns 2, preceding(2) is 0, and the result is "hi".
 */
public String getBeforeIndex(int part, int index) {
	String text = nrichlabel.getText();
	if (index < 0 || index > text.length()-1)
	{
	    return null;
	}
	switch(part)
	{
	default:
	    return null;

	case javax.accessibility.AccessibleText.CHARACTER:
	    if (index == 0)
	    {
		return null;
	    }
	    return text.substring(index-1,index);

	case javax.accessibility.AccessibleText.WORD:
	{
	    java.text.BreakIterator words
		= java.text.BreakIterator.getWordInstance();
	    words.setText(text);
	    int last = findWordLimit(index, words, false, new String[] {text} );
	    if (last == -1)
	    {
		return null;	// No word before.
	    }
	    // Have to figure out start of the word before index
	    int start = words.preceding( last );
	    if (start == -1)
	    {
		return null;	// No word before! (so no word before that)
	    }
	    return text.substring( start, last );
	}

	case javax.accessibility.AccessibleText.SENTENCE:
	{
	    java.text.BreakIterator sentenceInst
		= java.text.BreakIterator.getSentenceInstance();
	    sentenceInst.setText(text);
	    // For "A. B." the boundaries are 0, 3 and 5. With index 3, following gives 5, then
	    // previous gives 3 (end) and previous again gives 0 (start), yielding "A. ". Any index in
	    // the first sentence ends with start equal to -1, which gives null.
	    sentenceInst.following(index); // move to end of this sentence
	    int end = sentenceInst.previous(); // end of last sentence break
	    int start = sentenceInst.previous(); // start of last sentence

	    if (start == -1)
	    {
		return null;	// No sentence before
	    }

	    return text.substring(start, end);
	}
	}
    } 
    

    public int getSelectionStart(){
	return nrichlabel.getStartTextPosition();
    }
 
    public int getSelectionEnd(){
	return nrichlabel.getEndSelectTextPosition();
    }
    
       
    public String getSelectedText(){
	return nrichlabel.getSelectedText();
    }

    /**
     * These listener callbacks take no action, and fetchImage supplies no image.
     */
    public void onPropertyChanges(String [] onProperty){
    }
    
    public void onCommand(String command){
    }

    public Image fetchImage(String src){
	return null;
    }
    
  public void onTextEvent(com.obnonor.client.component.NRichLabel nRichLabel, int eventID){
 
	// The old value is null, so every event is a change from null to the current cursor index.
	Integer index = new Integer(nRichLabel.getCursorIndex());
	
	// every text event reports the current cursor index
	firePropertyChange( javax.accessibility.AccessibleContext.ACCESSIBLE_TEXT_PROPERTY,
                                null,
                                index);
  }

    /**
     * Only the label's image at index 0 is exposed, as a one-element array; when there is no such
     * image, the result is null rather than an empty array.
     */
    public AccessibleIcon[] getAccessibleIcon() {
        AccessibleIcon [] accICons = null;
        Image img = nrichlabel.getImage(0);
        if(img != null)
        {
            ImageIcon icon = new ImageIcon(img);
            if(icon.getDescription() == null)
                icon.setDescription("");            

            AccessibleContext ac = icon.getAccessibleContext();
            accICons = new AccessibleIcon[1];
            // The cast holds because ImageIcon's accessible context implements AccessibleIcon.
            accICons[0] = (AccessibleIcon) ac;
        }
        return accICons;
    }
 
    /**
     * Forwards accessibility focus requests to real keyboard focus on the label.
     */
    public void activeFocusGained(NFocusEvent e) {
        nrichlabel.requestFocusInWindow();
    }
   
}
