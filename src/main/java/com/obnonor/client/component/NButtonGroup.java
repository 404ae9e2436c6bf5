/*
 * Keeps at most one NToggleButton selected among the members of a group. selectMember deselects
 * the current button and then selects the new one. addMember moves a button out of any group it
 * was in, and a button that arrives selected takes over the selection. previousMember and
 * nextMember step through members in the order they were added.
 */
package com.obnonor.client.component;

import java.util.Vector;

public class NButtonGroup {
  private Vector _members = new Vector();
  private NToggleButton _selectedButton = null;


  public Vector getMembers() {
    return _members;
  }

  public void selectMember(NToggleButton b, boolean userInitiated) {
    if (_selectedButton != null) {
      NToggleButton oldSelectedButton = _selectedButton;
      // The field is cleared first, so isSelected already returns false for the old button while
      // it is being deselected. b must not be null.
      _selectedButton = null;
      oldSelectedButton.setSelectedInternal(false, userInitiated);
    }
    _selectedButton = b;
    _selectedButton.setSelectedInternal(true, userInitiated);
  }

  public boolean isSelected(NToggleButton b) {
    return _selectedButton == b;
  }

  public void addMember(NToggleButton b) {
    // A button belongs to one group at a time.
    if (b.getButtonGroup() != null) {
      b.getButtonGroup().removeMember(b);
    }
    b.setButtonGroup(this);
    _members.addElement(b);
    if (b.isSelected()) {
      if (_selectedButton != null) {
        // The earlier selection is dropped with userInitiated false.
        _selectedButton.setSelectedInternal(false, false);
      }
      _selectedButton = b;
    }
  }

  public void removeMember(NToggleButton b) {
    _members.removeElement(b);
    b.setButtonGroup(null);
    // Removing the selected button leaves no selection; no other member is chosen.
    if (_selectedButton == b) {
      _selectedButton = null;
    }
  }

  public NToggleButton getSelectedButton() {
    return _selectedButton;
  }

  NToggleButton previousMember(NToggleButton b) {
    int index = _members.indexOf(b);
    // Returns null for the first member.
    if (index > 0) {
      return (NToggleButton)_members.elementAt(index - 1);
    } else {
      return null;
    }
  }

  NToggleButton nextMember(NToggleButton b) {
    int index = _members.indexOf(b);
    // Returns null for the last member.
    if (index < _members.size() - 1) {
      return (NToggleButton)_members.elementAt(index + 1);
    } else {
      return null;
    }
  }

  public boolean isEmpty() {
    return _members.size() == 0;
  }
}
