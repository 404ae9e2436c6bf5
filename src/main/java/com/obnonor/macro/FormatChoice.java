package com.obnonor.macro;

/**
 * Handle the macro choice for something like the MessageFormat class
 */
public class FormatChoice {

	/**
	 * Only these two instances exist, so callers may compare choices with ==; the private
	 * constructor prevents new ones.
	 */
	public static final FormatChoice USE_FORMATTING = new FormatChoice("use formatting");
	public static final FormatChoice NO_FORMATTING = new FormatChoice("no formatting");
	private String _label = null;

	private FormatChoice(String label) {
		_label = label;
	}

	public String getChoiceLabel() {
		return _label;
	}

	public String toString() {
		return "FormatChoice['" + getChoiceLabel() + "']";
	}
}
