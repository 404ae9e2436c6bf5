/*
 * Defines the string vocabulary of tag names, attribute names, attribute values, style class names
 * and event names, together with arrays that collect related values. Every string goes through
 * intern(), so code that also interns the text it reads can match it against these fields with ==
 * instead of equals(); a string with the same characters that was never interned compares false.
 * Fields with equal text are one shared object. Because intern() makes each field a non-constant
 * expression, the fields are set when the interface is initialized, and each array initializer
 * relies on the fields it names being declared above it.
 */
package com.obnonor.client;

/**	
* Interned tokens for the tags and attributes, shared so that they can be
* compared by reference.
*/
public interface XmlTokens{
	/**
	 * START is the first entry of TAB_ALIGNMENT_NAMES, GRID_ALIGN_NAMES, PACK_NAMES and
	 * BOX_ALIGN_NAMES, so in each of those arrays it sits at index 0.
	 */
	public static final String START = "start".intern();
	/**
	 * END follows START in every array that holds both: index 1 of TAB_ALIGNMENT_NAMES and index 2
	 * of GRID_ALIGN_NAMES, PACK_NAMES and BOX_ALIGN_NAMES.
	 */
	public static final String END = "end".intern();
	/**
	 * CENTER sits at index 1 of GRID_ALIGN_NAMES, PACK_NAMES and BOX_ALIGN_NAMES, and
	 * BORDER_POSITION_CENTER refers to this same object, so a border position of "center" and an
	 * alignment of "center" are equal by reference.
	 */
	public static final String CENTER = "center".intern();

	// ===== BUTTON
	public static final String IMAGE_SELECTED = "imgSelected".intern();
	public static final String IMAGE_ROLLOVER_SELECTED = "imgOverSelected".intern();
	public static final String IMAGE_PRESSED_SELECTED = "imgPressedSelected".intern();
	public static final String IMAGE_DISABLED_SELECTED = "imgDisabledSelected".intern();

	//===== EDITABLE
	public static final String QUICK_EDIT = "quickEdit".intern();
	//===== EVENTS
	public static final String ON_FIRST_EXPAND = "onFirstExpand".intern();
	public static final String ON_EXPAND = "onExpand".intern();
	public static final String ON_COLLAPSE = "onCollapse".intern();
	public static final String ON_EDIT = "onEdit".intern();
	
		

	//===== SELECTION MODES
	public static final String SELECTION_MODE = "selectionMode".intern();
	public static final String SINGLE_ROW = "singleRow".intern();
	public static final String SINGLE_CELL = "singleCell".intern();
	public static final String MULTI_CELL = "multiCell".intern();
	public static final String MULTI_ROW = "multiRow".intern();
	public static final String SINGLE_COLUMN = "singleColumn".intern();
	public static final String MULTI_COLUMN = "multiColumn".intern();
	public static final String NONE = "none".intern();


	//======= Shortcuts for creating menus(Window,Panel,Box)
	public static final String MENU_BAR_ITEM = "menuBarItem".intern();
	public static final String TOOLBAR_BUTTON = "toolBarButton".intern();
	
	public static final String ON_DRAG_START = "onDragStart".intern();
	public static final String ON_DRAG_END = "onDragEnd".intern();
	public static final String ON_DRAG_DROP = "onDragDrop".intern();
	public static final String ON_NATIVE_DROP = "onNativeDrop".intern();
	public static final String ON_NATIVE_DRAG_ENTER = "onNativeDragEnter".intern();

		
	public static final String ON_MOUSE_OVER = "onMouseOver".intern();
	public static final String ON_MOUSE_OUT = "onMouseOut".intern();
	public static final String ON_MOUSE_DOWN = "onMouseDown".intern();
	public static final String ON_MOUSE_UP = "onMouseUp".intern();
	/**
	 * The field name and its text differ: markup must spell this event "onDoubleClick", which is
	 * also the string stored in ON_EVENT_NAMES.
	 */
	public static final String ON_MOUSE_DB_CLICK = "onDoubleClick".intern();
	public static final String ON_MOUSE_MOVE = "onMouseMove".intern();
	public static final String ON_MOUSE_DRAG = "onMouseDrag".intern();
	public static final String ON_ACTIVE_LOST = "onActiveLost".intern();
	public static final String ON_ACTIVE_GAINED = "onActiveGained".intern();
	public static final String ON_BEFORE_ACTIVE_LOST = "onBeforeActiveLost".intern();

	public static final String ON_KEY_DOWN = "onKeyDown".intern();
	public static final String ON_KEY_UP = "onKeyUp".intern();
	/**
	 * The value is "onKeyChar", not "onKeyPress"; the field name does not match the text that
	 * markup has to use.
	 */
	public static final String ON_KEY_PRESS = "onKeyChar".intern();
	
	public static final String ON_CONTEXT_MENU = "onContextMenu".intern();

	/**
	 * The text is "onClose" without any window wording, and the same holds for the other window
	 * events below, which are plain "onMinimize", "onRestore" and so on.
	 */
	public static final String ON_WINDOW_CLOSE = "onClose".intern();
	public static final String ON_WINDOW_CLOSING = "onClosing".intern();
	/**
	 * The minimizing, maximizing and restoring event names here are not entries of ON_EVENT_NAMES,
	 * so a search of that array finds only the close and closing names from this group.
	 */
	public static final String ON_WINDOW_MINIMZE = "onMinimize".intern();
	public static final String ON_WINDOW_MINIMIZING = "onMinimizing".intern();
	public static final String ON_WINDOW_MAXIMIZE = "onMaximize".intern();
	public static final String ON_WINDOW_MAXIMIZING = "onMaximizing".intern();
	public static final String ON_WINDOW_RESTORE = "onRestore".intern();
	public static final String ON_WINDOW_RESTORING = "onRestoring".intern();
	
	public static final String ON_TEXT_CHANGE = "onTextChange".intern();
	/**
	 * ON_SELECTION_CHANGE is not an entry of ON_EVENT_NAMES; code that checks attribute names
	 * against that array alone will not see it.
	 */
	public static final String ON_SELECTION_CHANGE = "onSelectionChange".intern();

		
	
	// ===== WRAPPER
	public static final String X = "x".intern();
	public static final String Y = "y".intern();
	public static final String WIDTH = "width".intern();
	public static final String HEIGHT = "height".intern();
	/**
	 * Background and foreground are spelled "bgColor" and "fontColor" in markup, and the disabled
	 * form is "fontColorDisabled"; the field names give no hint of that text.
	 */
	public static final String BACKGROUND = "bgColor".intern();
	public static final String FOREGROUND = "fontColor".intern();
	public static final String FOREGROUND_DISABLED = "fontColorDisabled".intern();
	public static final String VISIBLE = "visible".intern();
	public static final String FOCUSED = "focused".intern();
	public static final String ENABLED = "enabled".intern();
	public static final String CURSOR = "cursor".intern();
	public static final String TRANSPARENT = "transparent".intern();
	/**
	 * CURSOR_NAMES holds 14 names at indexes 0 to 13, with "hand" at 0 and "wait" at 13. Index 10
	 * "text" and index 12 "default" are the same objects as TEXT and DEFAULT, since equal interned
	 * strings share one reference. final fixes only the array reference; its slots can still be
	 * written, and replacing one would change both the index positions and the reference match.
	 */
	public static final String[] CURSOR_NAMES = {
		"hand".intern(),
		"crosshair".intern(),
		"eastResize".intern(),
		"westResize".intern(),
		"southResize".intern(),
		"northResize".intern(),
		"northeastResize".intern(),
		"northwestResize".intern(),
		"southeastResize".intern(),
		"southwestResize".intern(),
		"text".intern(),
		"move".intern(),
		"default".intern(),
		"wait".intern()};
		
	/**
	 * COLOR_NAMES has 33 entries: 13 plain color names from "black" at index 0 to "yellow" at
	 * index 12, then 20 names such as "activeBorder" and "menuText" from index 13 to 32. The entry
	 * "scrollBar" at index 26 is the same object as SCROLLBAR, so a reference test cannot tell
	 * this color name from that layout type by text alone.
	 */
	public static final String[] COLOR_NAMES = {
		"black".intern(),
		"blue".intern(),
		"cyan".intern(),
		"darkGray".intern(),
		"gray".intern(),
		"green".intern(),
		"lightGray".intern(),
		"magenta".intern(),
		"orange".intern(),
		"pink".intern(),
		"red".intern(),
		"white".intern(),
		"yellow".intern(),
		"activeBorder".intern(),
		"activeCaption".intern(),
		"buttonFace".intern(),
		"captionText".intern(),
		"inactiveBorder".intern(),
		"inactiveCaptionText".intern(),
		"buttonHighlight".intern(),
		"infoText".intern(),
		"infoBackground".intern(),
		"menu".intern(),
		"menuText".intern(),
		"threeDDarkShadow".intern(),
		"background".intern(),
		"scrollBar".intern(),
		"highlightText".intern(),
		"highlight".intern(),
		"window".intern(),
		"windowText".intern(),
		"buttonShadow".intern(),
		"inactiveCaption".intern()
		};
	
	/**
	 * The alternate colors follow the same spelling as BACKGROUND and FOREGROUND, giving
	 * "altBgColor" and "altFontColor".
	 */
	public static final String ALT_BACKGROUND = "altBgColor".intern();
	public static final String ALT_FOREGROUND = "altFontColor".intern();
	public static final String RESIZE_COLUMNS = "resizeColumns".intern();
	public static final String SORT_TYPE = "sortType".intern();
	/**
	 * SORT_STABLE and SORT_UNSTABLE are the texts "stable" and "unstable"; neither carries the
	 * "sort" prefix that the field names have.
	 */
	public static final String SORT_STABLE = "stable".intern();
	public static final String SORT_UNSTABLE = "unstable".intern();

	public static final String KEY_MATCH_RESET = "keyMatchReset".intern();

	public static final String HORIZONTAL_LINES = "horizontalLines".intern();
	public static final String VERTICAL_LINES = "verticalLines".intern();
	public static final String EXTEND_VERTICAL_LINES = "extendVerticalLines".intern();
	public static final String SWAP_COLUMNS = "swapColumns".intern();
	public static final String ROW_HEIGHT = "rowHeight".intern();
	/**
	 * The leading dot is part of the text, so these class-name strings equal only names that
	 * include the dot; the same holds for every other constant below whose value begins with ".".
	 */
	public static final String ASCENDING_CLASSNAME = ".sortAscending".intern();
	public static final String DESCENDING_CLASSNAME = ".sortDescending".intern();
	//===== DIALOG
	public static final String EDITOR = "editor".intern();
	public static final String MODAL = "modal".intern();
	
	//======== GRID LAYOUT
	public static final String GRID_COLUMNS = "columns".intern();
	public static final String GRID_EVENLY_SPACE = "evenlySpace".intern();

	//========= TEXT ELEMENT
	public static final String ACCESS_KEY = "accessKey".intern();
	
	/**
	 * IMG_HINT has the same text "imgHint" as IMAGE_HINT further down, so both fields hold one and
	 * the same object and either can be used in a comparison.
	 */
	public static final String IMG_HINT = "imgHint".intern();
	public static final String IMG_WIDTH = "imgWidth".intern();
	public static final String IMG_HEIGHT = "imgHeight".intern();

	//======== TEXT BOX
	public static final String RICHTEXT = "richText".intern();
	public static final String AUTOWRAP = "autoWrap".intern();
	public static final String SELECTED_FONT_COLOR = "selectedFontColor".intern();
	/**
	 * The attribute text is "selectedBackgroundColor", the long form, while BACKGROUND uses
	 * "bgColor"; the two never match each other.
	 */
	public static final String SELECTED_BACKGROUND = "selectedBackgroundColor".intern();
	
	public static final String TEXT_SELECTION_POLICY = "textSelectionPolicy".intern();
	public static final String FOCUS_SELECTION_POLICY = "focusSelectionPolicy".intern();
	public static final String INPUT_CHARSETS = "inputCharsets".intern();
	public static final String INPUT_LOCALE = "inputLocale".intern();

	//===== TOOL TIP
	public static final String LIST_ITEM = "listItem".intern();
	public static final String MENU_PARENT = "menuParent".intern();
	public static final String LABEL = "label".intern();
	public static final String TOOLTIP = "tooltip".intern();
	public static final String POPUP = "popup".intern();
	
	public static final String BORDER_WIDTH = "borderWidth".intern();
	public static final String BORDER_STYLE = "borderStyle".intern(); 
	public static final String BORDER_COLOR = "borderColor".intern();
	public static final String BORDER_CORNER = "borderCorner".intern();
	public static final String MARGIN = "margin".intern();

	//===== SPLIT
	public static final String SPLIT_POSITION = "splitPosition".intern();
	public static final String SPLIT_BAR = "splitBar".intern();
	public static final String SPLIT_BAR_VERTICAL = ".splitBarVertical".intern();
	public static final String SPLIT_BAR_HORIZONTAL = ".splitBarHorizontal".intern();
	public static final String SPLIT_BAR_LOCK_TOP= ".splitBarLockTop".intern();
	public static final String SPLIT_BAR_LOCK_BOTTOM = ".splitBarLockBottom".intern();
	public static final String SPLIT_BAR_LOCK_LEFT = ".splitBarLockLeft".intern();
	public static final String SPLIT_BAR_LOCK_RIGHT = ".splitBarLockRight".intern();
	//===== TAB BOX PLACEMENT
	public static final String TAB_TOP = "tabTop".intern();
	/**
	 * TAB_TOP and the other tab-prefixed values are different texts from TOP, BOTTOM, LEFT and
	 * RIGHT below, which are the ones TAB_PLACEMENT_NAMES holds.
	 */
	public static final String TAB_BOTTOM = "tabBottom".intern();
	public static final String TAB_LEFT = "tabLeft".intern();
	public static final String TAB_RIGHT = "tabRight".intern();
	/**
	 * LEFT, RIGHT, TOP and BOTTOM must stay above TAB_PLACEMENT_NAMES: an initializer that names a
	 * static field declared later by its simple name does not compile.
	 */
	public static final String LEFT = "left".intern();
	public static final String RIGHT = "right".intern();
	public static final String TOP = "top".intern();
	public static final String BOTTOM = "bottom".intern();
	//===== TAB BOX property for non-tab boxes
	public static final String TAB_BOX_TOP = "tabBoxTop".intern();
	public static final String TAB_BOX_BOTTOM = "tabBoxBottom".intern();
	public static final String TAB_BOX_LEFT = "tabBoxLeft".intern();
	public static final String TAB_BOX_RIGHT = "tabBoxRight".intern();
	public static final String TAB_GROWTH = "tabGrowth".intern();
	public static final String TAB_OVERLAP = "tabOverlap".intern();
	
	//===== TABS
	public static final String TAB_PLACEMENT = "tabPlacement".intern();
	public static final String TAB_ALIGNMENT = "tabAlignment".intern();
	/**
	 * Order is TOP, RIGHT, BOTTOM, LEFT at indexes 0 to 3, so for example "bottom" is found at
	 * index 2; reordering changes any position a caller derives from the index.
	 */
	public static final String[] TAB_PLACEMENT_NAMES = {TOP,RIGHT,BOTTOM,LEFT};
	/**
	 * Holds only START and END, at indexes 0 and 1, with no center value.
	 */
	public static final String[] TAB_ALIGNMENT_NAMES = {START,END};
	//===== MENU
	public static final String HORIZONTAL_SEPARATOR  = "horizontalSeparator".intern();
	public static final String EXPANDED = "expanded".intern();

	//===== PANEL ALIGN
	public static final String ALIGN = "align".intern();
	public static final String VERTICAL_GAP= "gapVertical".intern();
	public static final String HORIZONTAL_GAP = "gapHorizontal".intern();
	public static final String LINE_COLOR = "lineColor".intern();
	public static final String BACKGROUND_IMAGE = "imgBackground".intern();
	public static final String TAB_ORDER = "tabOrder".intern();
	/**
	 * The markup text is "passMouseEventsToParent"; the field name uses different words.
	 */
	public static final String SWING_BRIDGE_PASS_MOUSE_EVENTS = "passMouseEventsToParent".intern();

	//===== INPUT
	public static final String IGNORE_EVENTS= "ignoreEvents".intern();
	/**
	 * The text is "nativeDroppable", which shares the native wording of ON_NATIVE_DROP rather than
	 * the field's own name.
	 */
	public static final String EXTERNALLY_DROPPABLE = "nativeDroppable".intern();
	//===== TITLED BORDER
	public static final String CAPTION = "caption".intern();
	/**
	 * Title position and alignment are spelled "captionPosition" and "captionAlignment", sharing
	 * the caption prefix of CAPTION rather than the title wording of the field names.
	 */
	public static final String TITLE_POSITION = "captionPosition".intern();
	public static final String TITLE_ALIGNMENT = "captionAlignment".intern();
	
	//===== IMAGE CLASSNAMES
	public static final String QUESTION_IMAGE_CLASS = ".questionImg".intern();
	public static final String WARNING_IMAGE_CLASS = ".warningImg".intern();
	public static final String ERROR_IMAGE_CLASS = ".errorImg".intern();
	public static final String INFO_IMAGE_CLASS = ".informationImg".intern();
	public static final String PLAIN_IMAGE_CLASS = ".plainImg".intern();
	
	//===== COMBO
	public static final String MESSAGE = "message".intern();
	public static final String TYPE = "type".intern();
	public static final String SELECTABLE = "selectable".intern();

	//===== DYNAMIC LAYER
	
	public static final String TEXT_PLACEMENT_HORIZONTAL = "textPlacementHorizontal".intern();
	
	public static final String TEXT_PLACEMENT_VERTICAL = "textPlacementVertical".intern();
	
	public static final String ALIGN_HORIZONTAL = "alignHorizontal".intern();
	public static final String ALIGN_VERTICAL = "alignVertical".intern();
	
	public static final String SHORTCUT = "shortcut".intern();
	
	public static final String SHORTCUT_TEXT = "shortcutText".intern();
	
	//===== TEXT BOX	
	public static final String CURSOR_INDEX = "cursorIndex".intern();
	public static final String END_SELECT_INDEX= "endSelectIndex".intern();
	public static final String MAX_LENGTH = "maxLength".intern();
	public static final String SELECTED_TEXT = "selectedText".intern();
	public static final String SELECTED_STYLE = "selectedStyle".intern();

	//========== HTML TEXT BOX      
	public static final String START_TEXT_POSITION = "startTextPosition".intern();
	/**
	 * The text is "endSelectTextPosition", not "endTextPosition" as the field name suggests.
	 */
	public static final String END_TEXT_POSITION = "endSelectTextPosition".intern();

	//=========== GRID ALIGN
	public static final String[] GRID_ALIGN_NAMES = {START,CENTER,END,"fill"};
	public static final String COLUMN_SPAN = "columnSpan".intern();
	public static final String ROW_SPAN = "rowSpan".intern();
	public static final String VALIGN = "vAlign".intern();
	public static final String HALIGN = "hAlign".intern();
	public static final String V_GRAB_SPACE = "vGrabSpace".intern();
	public static final String H_GRAB_SPACE = "hGrabSpace".intern();
	public static final String H_INDENT = "hIndent".intern();

	//========== GRADIENTS
	public static final String STOP = "stop".intern();
	public static final String STOP_OFFSET = "offset".intern();
	/**
	 * The text holds a hyphen, "stop-color", unlike the camel-case names elsewhere.
	 */
	public static final String STOP_COLOR = "stop-color".intern();
	public static final String X1 = "x1".intern();
	public static final String X2 = "x2".intern();
	public static final String Y1 = "y1".intern();
	public static final String Y2 = "y2".intern();

	//========= WINDOW
	public static final String IMAGE_MAX = "imgMax".intern();
	public static final String IMAGE_MIN = "imgMin".intern();
	public static final String IMAGE_CLOSE = "imgClose".intern();
	public static final String IMAGE_RESTORE = "imgRestore".intern();
	public static final String IMAGE_ICON = "imgIcon".intern();
	
	public static final String TITLE = "title".intern();
	public static final String MINIMIZABLE = "minimizable".intern();
	public static final String MAXIMIZABLE = "maximizable".intern();
	public static final String CLOSABLE = "closable".intern();
	public static final String MINIMIZED = "minimized".intern();
	public static final String MAXIMIZED = "maximized".intern();
	public static final String RESIZABLE = "resizable".intern();
	public static final String CENTERED = "centered".intern();
	public static final String SHOW_TITLE_BAR  = "showTitleBar".intern();
	
	//======= BORDER LAYOUT
	public static final String BORDER_POSITION ="borderPosition".intern();
	public static final String BORDER_POSITION_WEST = "west".intern();
	public static final String BORDER_POSITION_EAST = "east".intern();
	/**
	 * BORDER_POSITION_CENTER is assigned CENTER itself rather than a new intern() call, so it must
	 * be declared after CENTER and holds the same object.
	 */
	public static final String BORDER_POSITION_CENTER = CENTER;
	public static final String BORDER_POSITION_NORTH = "north".intern();
	public static final String BORDER_POSITION_SOUTH = "south".intern();


	//======== BOX LAYOUT
	public static final String FLEX = "flex".intern();
	public static final String PACK = "pack".intern();
	/**
	 * PACK_NAMES holds START, CENTER, END at indexes 0 to 2; BOX_ALIGN_NAMES repeats them and adds
	 * "stretch" at index 3.
	 */
	public static final String[] PACK_NAMES = {START,CENTER,END};
	public static final String[] BOX_ALIGN_NAMES = {START,CENTER,END,"stretch".intern()};

	//===== OBJECT CONTAINER
	public static final String SHOW = "show".intern();

	//======== WINDOW
	public static final String HEADER = "header".intern();
	public static final String TITLE_BACKGROUND= "titleBgColor".intern();
	public static final String TITLE_FOREGROUND= "titleFontColor".intern();

	public static final String CLASS_CLOSE_BUTTON = ".closeButton".intern();
	public static final String CLASS_MIN_BUTTON = ".minButton".intern();
	public static final String CLASS_MAX_BUTTON = ".maxButton".intern();
	public static final String CLASS_TITLE_BAR = ".titleBar".intern();
	
	public static final String ORIENTATION = "orientation".intern();
	public static final String HORIZONTAL ="horizontal".intern();
	public static final String VERTICAL ="vertical".intern();
	/**
	 * HORIZONTAL sits at index 0 and VERTICAL at index 1.
	 */
	public static final String[] ORIENTATION_NAMES = {HORIZONTAL,VERTICAL};
	//===== WIDGET
	public static final String ID = "id".intern();
	/**
	 * The class attribute is spelled "class" with no leading dot, unlike the class-name values
	 * such as CLASS_CLOSE_BUTTON.
	 */
	public static final String CLASSNAME = "class".intern();
	public static final String NAME = "name".intern();
	/**
	 * TRUE and FALSE are the texts "true" and "false"; a boolean attribute value matches them by
	 * reference only if the parsed text was interned.
	 */
	public static final String TRUE = "true".intern();
	public static final String FALSE = "false".intern();
	public static final String SELECTED = "selected".intern();
	public static final String EDITING = "editing".intern();
	public static final String GROUP = "group".intern();
	public static final String TEXT = "text".intern();
	public static final String VALUE = "value".intern();
	public static final String SORT_VALUE = "sortValue".intern();
	public static final String DRAGGABLE = "draggable".intern();
	public static final String DROPPABLE = "droppable".intern();
	public static final String SCROLL_SCROLLBUTTON = "scrollButton".intern();
	public static final String SCROLL_THUMBBUTTON = "thumbButton".intern();
	
	//===== FONT
	public static final String FONT_NAME = "fontName".intern();
	public static final String FONT_BOLD = "fontBold".intern();
	public static final String FONT_ITALIC = "fontItalic".intern();
	public static final String FONT_UNDERLINE = "fontUnderline".intern();
	public static final String FONT_SIZE = "fontSize".intern();

	public static final String FONT_ANTI_ALIAS = "fontAntiAlias".intern();

	//===== TABLE
	public static final String EDITABLE = "editable".intern();
	/**
	 * "resizeable" differs by one letter from RESIZABLE's "resizable", so the two are separate
	 * objects and separate attributes; RESIZE_COLUMNS is a third, distinct text.
	 */
	public static final String RESIZEABLE = "resizeable".intern();
	public static final String SORTABLE = "sortable".intern();
	public static final String ASCENDING = "ascending".intern();
	public static final String DESCENDING = "descending".intern();
	public static final String SORT = "sort".intern();
	public static final String SORT_PRIORITY = "sortPriority".intern();
	public static final String SORT_DEPTH = "sortDepth".intern();
	
	/**
	 * The only int constant here; unlike the String fields it is a constant expression, so it can
	 * serve as a case label, while the interned strings cannot.
	 */
	public static final int DEFAULT_SORT_DEPTH = 0;
	
	public static final String DATA_TYPE = "dataType".intern();
	public static final String NUMBER = "number".intern();
	public static final String STRING = "string".intern();

	//===== TREE
	public static final String TREE_LINE_COLOR =  "treeLines".intern();

	public static final String HIGHLIGHT_FOREGROUND = "highlightFontColor".intern();
	public static final String HIGHLIGHT_BACKGROUND ="highlightBgColor".intern();
	
	//====== STYLE SHEET LAYOUT TYPES

	public static final String MENUITEM = "menuItem".intern();
	public static final String POPUPMENU = "popupMenu".intern();
	/**
	 * The table cell layout type is spelled just "cell".
	 */
	public static final String TABLE_CELL = "cell".intern();
	/**
	 * Shares its text with the COLOR_NAMES entry "scrollBar", so both refer to one object.
	 */
	public static final String SCROLLBAR = "scrollBar".intern();
	public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar".intern();
	
	public static final String MENUBAR = "menuBar".intern();
	public static final String TOOLBAR = "toolBar".intern();
	public static final String BUTTON = "button".intern();
	public static final String PANEL = "panel".intern();


	//======= IMAGES
	public static final String DEFAULT = "default".intern();
	/**
	 * The plain image attribute is "img" and the rollover form is "imgOver";
	 * IMAGE_ROLLOVER_SELECTED above extends that as "imgOverSelected".
	 */
	public static final String IMAGE_ROLLOVER = "imgOver".intern();
	public static final String IMAGE_PRESSED = "imgPressed".intern();
	public static final String IMAGE = "img".intern();
	public static final String IMAGE_DISABLED = "imgDisabled".intern();
	/**
	 * Same text as IMG_HINT, therefore the same object.
	 */
	public static final String IMAGE_HINT = "imgHint".intern();
	
	/**
	 * Open, closed and leaf images are "imgOpen", "imgClosed" and "imgLeaf"; the table wording
	 * appears in the field names only.
	 */
	public static final String TABLE_OPEN_IMAGE ="imgOpen".intern();
	public static final String TABLE_CLOSED_IMAGE ="imgClosed".intern();
	public static final String TABLE_LEAF_IMAGE ="imgLeaf".intern();

	//==== SCROLL PANEL
	public static final String VERTICAL_POS = "verticalPos".intern();
	/**
	 * VERTICAL_POS ("verticalPos") and POS_VERTICAL ("scrollPosVertical") are different texts;
	 * choose by the string the markup uses, not by the similar field names.
	 */
	public static final String HORIZONTAL_POS = "horizontalPos".intern();

	//===== SCROLLBAR
	public static final String POS_VERTICAL = "scrollPosVertical".intern();
	public static final String POS_HORIZONTAL = "scrollPosHorizontal".intern();	
	/**
	 * The slider bounds and position are "posMin", "posMax" and "pos"; the field names say slider
	 * but the texts do not.
	 */
	public static final String SLIDER_MIN= "posMin".intern();
	public static final String SLIDER_MAX = "posMax".intern();
	public static final String SLIDER_POS = "pos".intern();
	public static final String SLIDER_INCREMENT = "increment".intern();
	public static final String SLIDER_PAGE_INCREMENT = "pageIncrement".intern();

	/**
	 * These four event fields are declared above ON_EVENT_NAMES, which lists all of them.
	 */
	public static final String ON_STATE_CHANGE = "onStateChange".intern();
	public static final String ON_POSITION_CHANGE = "onPositionChange".intern();
	public static final String ON_SELECT = "onSelect".intern();
	public static final String ON_COMMAND = "onCommand".intern();

    /**
     * ON_EVENT_NAMES holds 32 entries. Calling intern() on a field that is already interned
     * returns that same object, so each entry is identical to its field. "onCreate" and "onLoad"
     * appear only here, with no field of their own. Since the array names ON_SELECT, ON_COMMAND
     * and others declared just above, it must stay below every field it lists.
     */
    public static final String[] ON_EVENT_NAMES = {
        ON_BEFORE_ACTIVE_LOST.intern(),
        ON_COLLAPSE.intern(),
        ON_COMMAND.intern(),
        ON_CONTEXT_MENU.intern(),
        "onCreate".intern(),
        ON_DRAG_DROP.intern(),
        ON_DRAG_END.intern(),
        ON_DRAG_START.intern(),
        ON_EXPAND.intern(),
        ON_EDIT.intern(),
        ON_FIRST_EXPAND.intern(),
        ON_ACTIVE_LOST.intern(),
        ON_ACTIVE_GAINED.intern(),
        ON_KEY_PRESS.intern(),
        ON_KEY_DOWN.intern(),
        ON_KEY_UP.intern(),
        "onLoad".intern(),
        ON_MOUSE_DOWN.intern(),
        ON_MOUSE_DB_CLICK.intern(),
        ON_MOUSE_DRAG.intern(),
        ON_MOUSE_MOVE.intern(),
        ON_MOUSE_OUT.intern(),
        ON_MOUSE_OVER.intern(),
        ON_MOUSE_UP.intern(),
        ON_NATIVE_DRAG_ENTER.intern(),
        ON_NATIVE_DROP.intern(),
        ON_SELECT.intern(),
        ON_POSITION_CHANGE.intern(),
        ON_STATE_CHANGE.intern(),
        ON_TEXT_CHANGE.intern(),
        ON_WINDOW_CLOSE.intern(),
        ON_WINDOW_CLOSING.intern()
     };

}
