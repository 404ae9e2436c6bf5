package unnamed;

/**
 * Merges consecutive edit actions of the same kind as they are queued, and moves
 * actions between the inbound and outbound stacks when they are executed or undone.
 * The merge of two actions is stored in the existing action.
 */
public class MessageMerger {
	HistoryStack inbound = new HistoryStack(15);
	HistoryStack outbound = new HistoryStack(15);

	public MessageMerger() {
		super();
	}
	/**
	 * Merging is only tried when the inbound stack is non-empty. Types 4, 5 and 6 may fold into a
	 * top action of the same type, and the merged action is pushed in place of the new one. Type 7
	 * is never merged; it is retyped as 6 and pushed on its own.
	 */
	public void enqueue(EditAction ev){
		if(inbound.size()>0){
			switch (ev.getType()) {
				case 4 :
					ev = mergeHeader(ev);
					break;
				case 5 :
					ev = mergeBody(ev);
					break;
				case 6 :
					ev = mergeTrailer(ev);
					break;
				case 7 :
					ev = markComplete(ev);
					break;
			}
		}
		inbound.push(ev);
	}

	protected EditAction markComplete(EditAction lastMerge) {
		// a completed action takes the trailer type
		lastMerge.setType(6);
		return lastMerge;
	}

	protected EditAction mergeTrailer(EditAction ev) {
		// A trailer continues the previous one when it starts where the previous second range
		// ended. For example, a previous action ending at 10 and a new one starting at 10 give one
		// action whose second end is the new one's.
		if (inbound.peekTopId() == 6) {
			EditAction previous = inbound.pop();
			if (previous != null) {
				if (ev.getStartIndex() == previous.getSecondEndIndex()) {
					// merge this with the previous
					StringBuffer txt = new StringBuffer();
					txt.append(previous.getText2());
					txt.append(ev.getText2());
					previous.setText2(txt.toString());
					previous.setSecondEndIndex(ev.getSecondEndIndex());
					ev = previous;
				} else {
					// push the previous event back on top
					inbound.push(previous);
				}
			}
		}
		return ev;
	}

	protected EditAction mergeHeader(EditAction ev) {
		if (inbound.peekTopId() == 4) {
			EditAction previous = inbound.pop();
			if (previous != null) {
				// A header joins the previous one when it ends where the previous starts, which is
				// typing backwards. For example, a new action 3..5 on a previous one starting at 5
				// gives one action starting at 3.
				if (ev.getEndIndex() == previous.getStartIndex()) {
					//merge this with the previous
					StringBuffer txt = new StringBuffer();
					//the new text goes in front of the previous text
					txt.append(ev.getText());
					txt.append(previous.getText());
					previous.setText(txt.toString());
					int idx = ev.getStartIndex();
					previous.setStartIndex(idx);
					previous.setSecondEndIndex(idx);
					previous.setSecondStartIndex(idx);
					ev = previous;
				} else {
					//put the previous back on top
					inbound.push(previous);
				}
			}
		}
		return ev;
	}

	protected EditAction mergeBody(EditAction ev) {
		if (inbound.peekTopId() == 5) {
			EditAction previous = inbound.pop();
			if (previous != null) {
				if (ev.getStartIndex() == previous.getStartIndex()) {
					StringBuffer txt = new StringBuffer();
					//merge this with the previous
					txt.append(previous.getText());
					txt.append(ev.getText());
					previous.setText(txt.toString());
					// Each merge advances the end index by exactly one.
					previous.setEndIndex(previous.getEndIndex() + 1);
					ev = previous;
				} else {
					//put the previous back on top
					inbound.push(previous);
				}
			}
		}
		return ev;
	}
	/**
	 * Runs the newest inbound action and moves it to outbound even when execute returns false.
	 * Returns false when the stack is empty.
	 */
	public boolean pumpInbound(){
		boolean ok = false;
		EditAction ev = inbound.pop();
		if(ev != null) {
			ok = ev.execute();
			outbound.push(ev);
		}
		return ok;
	}
	/**
	 * This is the mirror of pumpInbound: the action is undone and moved back to inbound whatever
	 * undo returns.
	 */
	public boolean pumpOutbound(){
		boolean ok = false;
		EditAction ev = outbound.pop();
		if(ev != null) {
			ok = ev.undo();
			inbound.push(ev);
		}
		return ok;
	}
}
