package unnamed;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;

/**
ActiveFocusEvent is an extended FocusEvent class. The extension provides additional information regarding the its oppositeComponent and cause
that resulted in the generated FocusEvent.
*/
public class ActiveFocusEvent extends FocusEvent
{
	/**
	Reference to the oppositeComponent.
	@see java.awt.event.FocusEvent
	*/
	private Component oppositeComponent = null;

	/**
	Reference to the input event that generated a FocusEvent
 	@see java.awt.event.InputEvent
	*/
	private InputEvent cause = null;

	/**
	Constructs a ActiveFocusEvent object with the extension provided.
	@param source the Component that originated the event
	@param id int value indicating the type of FocusEvent  
	@param oppositeComponent the other Component involved in this FocusEvent
	@param cause InputEvent refrences for the event that resulted in the 
	FocusEvent.
	*/
	public ActiveFocusEvent(Component source, int id, Component oppositeComponent, InputEvent cause)
	{
		// Only source and id reach FocusEvent. The opposite component and cause live in this
		// subclass's own fields.
		super(source, id);
		// Either argument may be null; the getters then return null, and no check is made here.
		this.oppositeComponent = oppositeComponent;
		this.cause = cause;
	}

	/**
	Returns the opposite component associated with the FocusEvent.
	@return the opposite Component object
	*/
      public Component getOppositeComponent()
      { 
            // Returns the value given at construction, which is the field declared here rather
            // than FocusEvent's own.
            return oppositeComponent;
      }

	/**
	Returns the InputEvent which caused this FocusEvent to be produced
	@return the InputEvent object 
	*/
      public InputEvent getRootCause()
      { 
            return cause;
      }

}
