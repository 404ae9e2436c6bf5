/*
 * Supplies the shared string vocabulary for the xal bridge: property keys for geometry, colours,
 * fonts, borders, scrolling, sorting and selection, event-handler names beginning with "on",
 * component type names, option values for those keys, and arrays that group related values for
 * lookup. Every member is implicitly public, static and final, and there are no methods, so the
 * only coordination is through values and declaration order. Most strings pass through intern(),
 * which makes them run-time constants; a few are plain literals and so are compile-time constants.
 * The arrays are built from constants declared above them, and several constants share the same
 * string.
 */
package com.obnonor.client.bridges.xal;

/**
 * Holds fields only; a class that implements it can use every name unqualified, while other code
 * writes XalTokens.NAME. Interface fields are initialized in textual order when the interface is
 * first initialized, so an array initializer may only name constants declared above it; a forward
 * reference by simple name does not compile.
 */
public interface XalTokens {
   /**
    * intern() on a literal returns that literal's own pooled instance, so value and identity equal
    * plain "start". The call only makes the initializer a method call instead of a constant
    * expression: the field is read at run time rather than copied into callers, and it cannot be a
    * switch case label. START, END and CENTER are reused by the alignment arrays below, which
    * therefore hold these same references.
    */
   String START                          = "start".intern()                            ;
   String END                            = "end".intern()                              ;
   String CENTER                         = "center".intern()                           ;
   /**
    * These four selected-state image keys are the last four entries of IMG_TAG_NAMES, so a search
    * of that array finds them.
    */
   String IMAGE_SELECTED                 = "selectedImage".intern()                    ;
   String IMAGE_ROLLOVER_SELECTED        = "mouseOverSelectedImage".intern()           ;
   String IMAGE_PRESSED_SELECTED         = "pressedSelectedImage".intern()             ;
   String IMAGE_DISABLED_SELECTED        = "disabledSelectedImage".intern()            ;
   /**
    * QUICK_EDIT and the key after it are independent strings; neither appears in any array here,
    * so code must compare against the field directly.
    */
   String QUICK_EDIT                     = "quickEdit".intern()                        ;
   String QUICK_EDIT_HORIZONTAL_NAV_POLICY = "quickEditHorizontalNavigationKeys".intern();
   /**
    * Unlike its neighbours this is a plain literal, so the field is a compile-time constant: its
    * value is copied into every class that reads it, and changing it means recompiling those
    * classes. Being a literal it is still the pooled instance, so an == test behaves the same as
    * for the interned keys.
    */
   String NAVIGATION_WRAP_POLICY         = "navigationWrapPolicy"                      ;
   /**
    * Event-handler names all start with "on". Most of them, but not all, are collected in
    * ON_EVENT_NAMES further down, so adding a new one here does not make it appear there.
    */
   String ON_FIRST_EXPAND                = "onFirstExpand".intern()                    ;
   String ON_EXPAND                      = "onExpand".intern()                         ;
   String ON_COLLAPSE                    = "onCollapse".intern()                       ;
   String ON_EDIT                        = "onEdit".intern()                           ;
   /**
    * The values are onEditorOpen and onEditorClose, not words built from the constant names, so a
    * lookup by value must use these strings. Neither is listed in ON_EVENT_NAMES, so a search of
    * that array for either one finds nothing.
    */
   String ON_EDIT_START                  = "onEditorOpen".intern()                     ;
   String ON_EDIT_END                    = "onEditorClose".intern()                    ;
   /**
    * The key and the values that follow it through MULTI_COLUMN_SPAN are all different strings, so
    * any two of them can be told apart with equals.
    */
   String SELECTION_MODE                 = "selectionMode".intern()                    ;
   String SINGLE_ROW                     = "singleRow".intern()                        ;
   String SINGLE_CELL                    = "singleCell".intern()                       ;
   String MULTI_CELL                     = "multiCell".intern()                        ;
   String MULTI_ROW                      = "multiRow".intern()                         ;
   String SINGLE_COLUMN                  = "singleColumn".intern()                     ;
   String MULTI_COLUMN                   = "multiColumn".intern()                      ;
   /**
    * "none" is the same pooled string as TEXT_DECORATION_NONE, so a value alone cannot show which
    * of the two constants produced it; both compare equal, and even == holds between them.
    */
   String NONE                           = "none".intern()                             ;
   String SINGLE_ROW_SPAN                = "singleRowSpan".intern()                    ;
   String MULTI_ROW_SPAN                 = "multiRowSpan".intern()                     ;
   String SINGLE_COLUMN_SPAN             = "singleColumnSpan".intern()                 ;
   String MULTI_COLUMN_SPAN              = "multiColumnSpan".intern()                  ;
   String DRAG_SELECTION_ENABLED         = "dragSelectionEnabled".intern()             ;
   String ALLOW_SCROLL_TO_SELECTED       = "allowScrollToSelected".intern()            ;
   String ROW_IMAGE_VERTICAL_ALIGNMENT   = "rowImageVerticalAlignment".intern()        ;
   String MENU_BAR_ITEM                  = "menuBarItem".intern()                      ;
   String TOOLBAR_BUTTON                 = "toolBarButton".intern()                    ;
   /**
    * All five drag and drop handler names here are entries of ON_EVENT_NAMES.
    */
   String ON_DRAG_START                  = "onDragStart".intern()                      ;
   String ON_DRAG_END                    = "onDragEnd".intern()                        ;
   String ON_DRAG_DROP                   = "onDragDrop".intern()                       ;
   String ON_NATIVE_DROP                 = "onNativeDrop".intern()                     ;
   String ON_NATIVE_DRAG_ENTER           = "onNativeDragEnter".intern()                ;
   String ON_MOUSE_OVER                  = "onMouseOver".intern()                      ;
   String ON_MOUSE_OUT                   = "onMouseOut".intern()                       ;
   String ON_MOUSE_DOWN                  = "onMouseDown".intern()                      ;
   String ON_MOUSE_UP                    = "onMouseUp".intern()                        ;
   /**
    * The handler name is "onDoubleClick"; text holding "onMouseDbClick" would not match.
    */
   String ON_MOUSE_DB_CLICK              = "onDoubleClick".intern()                    ;
   String ON_MOUSE_MOVE                  = "onMouseMove".intern()                      ;
   String ON_MOUSE_DRAG                  = "onMouseDrag".intern()                      ;
   String ON_ACTIVE_LOST                 = "onActiveLost".intern()                     ;
   String ON_ACTIVE_GAINED               = "onActiveGained".intern()                   ;
   String ON_BEFORE_ACTIVE_LOST          = "onBeforeActiveLost".intern()               ;
   String ON_KEY_DOWN                    = "onKeyDown".intern()                        ;
   String ON_KEY_UP                      = "onKeyUp".intern()                          ;
   /**
    * The value is "onKeyChar", so a key-press handler is found under that name, not "onKeyPress".
    */
   String ON_KEY_PRESS                   = "onKeyChar".intern()                        ;
   String ON_CONTEXT_MENU                = "onContextMenu".intern()                    ;
   /**
    * Of the window handlers only onClose and onClosing are in ON_EVENT_NAMES; the minimize,
    * maximize and restore pairs declared below are not, so an array search for them returns no
    * match.
    */
   String ON_WINDOW_CLOSE                = "onClose".intern()                          ;
   String ON_WINDOW_CLOSING              = "onClosing".intern()                        ;
   String ON_WINDOW_MINIMZE              = "onMinimize".intern()                       ;
   String ON_WINDOW_MINIMIZING           = "onMinimizing".intern()                     ;
   String ON_WINDOW_MAXIMIZE             = "onMaximize".intern()                       ;
   String ON_WINDOW_MAXIMIZING           = "onMaximizing".intern()                     ;
   String ON_WINDOW_RESTORE              = "onRestore".intern()                        ;
   String ON_WINDOW_RESTORING            = "onRestoring".intern()                      ;
   String ON_TEXT_CHANGE                 = "onTextChange".intern()                     ;
   /**
    * "onSelectionChange" differs from ON_SELECT's "onSelect" declared near the end; only the
    * latter is in ON_EVENT_NAMES.
    */
   String ON_SELECTION_CHANGE            = "onSelectionChange".intern()                ;
   String X                              = "x".intern()                                ;
   String Y                              = "y".intern()                                ;
   String WIDTH                          = "width".intern()                            ;
   String HEIGHT                         = "height".intern()                           ;
   /**
    * The stored keys are "backgroundColor" and "color", not "background" and "foreground", so text
    * keyed by the constant names will not match.
    */
   String BACKGROUND                     = "backgroundColor".intern()                  ;
   String FOREGROUND                     = "color".intern()                            ;
   /**
    * Its partner for the enabled state is FOREGROUND's "color"; the two keys are separate, so
    * setting one leaves the other unset.
    */
   String FOREGROUND_DISABLED            = "disabledColor".intern()                    ;
   String VISIBLE                        = "visible".intern()                          ;
   String FOCUSED                        = "focused".intern()                          ;
   String FOCUSABLE                      = "focusable".intern()                        ;
   /**
    * DISABLED, PROTECTED and READONLY are three distinct keys; "readOnly" has a capital O, and
    * equals is case-sensitive.
    */
   String DISABLED                       = "disabled".intern()                         ;
   String PROTECTED                      = "protected".intern()                        ;
   String READONLY                       = "readOnly".intern()                         ;
   String CAN_INSERT_LINE                = "canInsertLine".intern()                    ;
   String CURSOR                         = "cursor".intern()                           ;
                                                                                       
   String TRANSPARENT                    = "transparent".intern()                      ;
                                                                                       
   /**
    * Fourteen entries at fixed positions: "hand" is index 0, "text" index 10, "default" index 12
    * and "wait" index 13. "text" and "default" are the same pooled strings as TEXT and DEFAULT.
    * Code that maps entries by index depends on this order, so inserting a name shifts every later
    * index.
    */
   String[] CURSOR_NAMES = new String[] {  "hand".intern()                             ,
                                           "crosshair".intern()                        ,
                                           "eastResize".intern()                       ,
                                           "westResize".intern()                       ,
                                           "southResize".intern()                      ,
                                           "northResize".intern()                      ,
                                           "northeastResize".intern()                  ,
                                           "northwestResize".intern()                  ,
                                           "southeastResize".intern()                  ,
                                           "southwestResize".intern()                  ,
                                           "text".intern()                             ,
                                           "move".intern()                             ,
                                           "default".intern()                          , 
                                           "wait".intern()                              }  ;
   /**
    * Fifty entries: twenty-two lowercase names at indexes 0 to 21, then twenty-eight capitalized
    * names at 22 to 49, with "AppWorkspace" last. No two entries match even when case is ignored,
    * but equals is case-sensitive, so "menu" does not find "Menu" at index 31. "Background" at
    * index 34 is not the BACKGROUND key "backgroundColor".
    */
   String[] COLOR_NAMES = new String[] {   "black".intern()                            ,
                                           "blue".intern()                             ,
                                           "cyan".intern()                             ,
                                           "darkGray".intern()                         ,
                                           "gray".intern()                             ,
                                           "green".intern()                            ,
                                           "lightGray".intern()                        ,
                                           "magenta".intern()                          ,
                                           "orange".intern()                           ,
                                           "pink".intern()                             ,
                                           "red".intern()                              ,
                                           "white".intern()                            ,
                                           "yellow".intern()                           ,
                                           "aqua".intern()                             ,
                                           "fuchsia".intern()                          ,
                                           "lime".intern()                             ,
                                           "maroon".intern()                           ,
                                           "navy".intern()                             ,
                                           "olive".intern()                            ,
                                           "purple".intern()                           ,
                                           "silver".intern()                           ,
                                           "teal".intern()                             ,
                                           "ActiveBorder".intern()                     ,
                                           "ActiveCaption".intern()                    ,
                                           "ButtonFace".intern()                       ,
                                           "CaptionText".intern()                      ,
                                           "InactiveBorder".intern()                   ,
                                           "InactiveCaptionText".intern()              ,
                                           "ButtonHighlight".intern()                  ,
                                           "InfoText".intern()                         ,
                                           "InfoBackground".intern()                   ,
                                           "Menu".intern()                             ,
                                           "MenuText".intern()                         ,
                                           "ThreeDDarkShadow".intern()                 ,
                                           "Background".intern()                       ,
                                           "ScrollBar".intern()                        ,
                                           "HighlightText".intern()                    ,
                                           "Highlight".intern()                        ,
                                           "Window".intern()                           ,
                                           "WindowText".intern()                       ,
                                           "ButtonShadow".intern()                     ,
                                           "InactiveCaption".intern()                  ,
                                           "ButtonText".intern()                       ,
                                           "GrayText".intern()                         ,
                                           "ThreeDFace".intern()                       ,
                                           "ThreeDHighlight".intern()                  ,
                                           "ThreeDLightShadow".intern()                ,
                                           "ThreeDShadow".intern()                     ,
                                           "WindowFrame".intern()                      ,
                                           "AppWorkspace".intern()                      }  ;

   /**
    * These keys pair with BACKGROUND and FOREGROUND through the "alt" prefix: "altBackgroundColor"
    * and "altColor".
    */
   String ALT_BACKGROUND                 = "altBackgroundColor".intern()               ;
   String ALT_FOREGROUND                 = "altColor".intern()                         ;
   /**
    * The key is spelled "resizableColumns", while RESIZEABLE further down uses "resizeable"; the
    * two spellings never match each other.
    */
   String RESIZE_COLUMNS                 = "resizableColumns".intern()                 ;
   /**
    * SORT_TYPE is a key, and the two values declared beside it are "stable" and "unstable"; no
    * array groups them, so any check must name both.
    */
   String SORT_TYPE                      = "sortType".intern()                         ;
   String SORT_STABLE                    = "stable".intern()                           ;
   String SORT_UNSTABLE                  = "unstable".intern()                         ;
   /**
    * KEY_MATCH_COLUMN stores only "keyMatch", so the column meaning rests on the constant name,
    * not on the string.
    */
   String KEY_MATCH_RESET                = "keyMatchReset".intern()                    ;
   String KEY_MATCH_COLUMN               = "keyMatch".intern()                         ;
   /**
    * Both keys name colours: "horizontalLineColor" and "verticalLineColor".
    */
   String HORIZONTAL_LINES               = "horizontalLineColor".intern()              ;
   String VERTICAL_LINES                 = "verticalLineColor".intern()                ;
   String EXTEND_VERTICAL_LINES          = "extendVerticalLines".intern()              ;
   String SWAP_COLUMNS                   = "swappableColumns".intern()                 ;
   String ROW_HEIGHT                     = "rowHeight".intern()                        ;
   // start with dot, to be specified that we need to use class attribute
   String ASCENDING_CLASSNAME            = ".sortAscending".intern()                   ;
   /**
    * The dot is part of the stored value, so ".sortAscending" has length 14 and its substring(1)
    * is "sortAscending"; a bare-name comparison matches only after the caller strips the dot.
    * These values also differ from ASCENDING and DESCENDING declared further down.
    */
   String DESCENDING_CLASSNAME           = ".sortDescending".intern()                  ;
   String EDITOR                         = "editor".intern()                           ;
   String RENDERER                       = "renderer".intern()                         ;
   String MODAL                          = "modal".intern()                            ;
   /**
    * The key is just "columns"; GRID_EVENLY_SPACE is a separate key.
    */
   String GRID_COLUMNS                   = "columns".intern()                          ;
   String GRID_EVENLY_SPACE              = "evenlySpace".intern()                      ;
   String ACCESS_KEY                     = "accessKey".intern()                        ;
   /**
    * The image width and height keys are not in IMG_TAG_NAMES, so a search of that array treats
    * them as non-image keys.
    */
   String IMG_WIDTH                      = "imageWidth".intern()                       ;
   String IMG_HEIGHT                     = "imageHeight".intern()                      ;
   /**
    * AUTOWRAP and AUTOWRAPTYPE are distinct strings, "autoWrap" and "autoWrapType"; a prefix test
    * such as startsWith("autoWrap") matches both.
    */
   String RICHTEXT                       = "richText".intern()                         ;
   String AUTOWRAP                       = "autoWrap".intern()                         ;
   String AUTOWRAPTYPE                   = "autoWrapType".intern()                     ;
   /**
    * Both values begin with "selected", as do SELECTED, SELECTED_TEXT and SELECTED_STYLE further
    * down, so prefix matching on "selected" catches all of them.
    */
   String SELECTED_FONT_COLOR            = "selectedColor".intern()                    ;
   String SELECTED_BACKGROUND            = "selectedBackgroundColor".intern()          ;
   String TEXT_SELECTION_POLICY          = "textSelectionPolicy".intern()              ;
   String FOCUS_SELECTION_POLICY         = "focusSelectionPolicy".intern()             ;
   /**
    * The mode key and its toggle key are separate strings, so one can be present without the
    * other.
    */
   String TEXT_ENTRY_MODE                = "textEntryMode".intern()                    ;
   String TEXT_ENTRY_MODE_TOGGLE         = "toggleableTextEntryMode".intern()          ;
   String OVERTYPE_TEXT_CURSOR           = "overtypeTextCursor".intern()               ;
   String ALLOW_HORIZONTAL_SCROLL        = "allowHorizontalScroll".intern()            ;
   /**
    * INPUT_CHARSETS holds the plural "inputCharsets"; "inputCharset" would not match.
    */
   String INPUT_CHARSETS                 = "inputCharsets".intern()                    ;
   String INPUT_LOCALE                   = "inputLocale".intern()                      ;
   String ACCESSIBLE_NAME                = "accessibleName".intern()                   ;
   String ACCESSIBLE_DESCRIPTION         = "accessibleDescription".intern()            ;
   String LIST_ITEM                      = "listItem".intern()                         ;
   String MENU_PARENT                    = "menuParent".intern()                       ;
   String LABEL                          = "label".intern()                            ;
   String TOOLTIP                        = "tooltip".intern()                          ;
   String POPUP                          = "popup".intern()                            ;
   /**
    * The four border keys share the "border" prefix with BORDER_POSITION further down, which is a
    * different key.
    */
   String BORDER_WIDTH                   = "borderWidth".intern()                      ;
   String BORDER_STYLE                   = "borderStyle".intern()                      ;
   String BORDER_COLOR                   = "borderColor".intern()                      ;
   String BORDER_CORNER                  = "borderCorner".intern()                     ;
   /**
    * The stored key is "padding", not "margin", so text keyed "margin" does not reach this
    * constant.
    */
   String MARGIN                         = "padding".intern()                          ;
   String SPLIT_POSITION                 = "splitPosition".intern()                    ;
   String SPLIT_BAR                      = "splitBar".intern()                         ;
   /**
    * SPLIT_BAR holds "splitBar" without a dot, while these six carry the leading dot that the
    * comments above say marks a class attribute; the dotted and plain forms are never equal.
    */
   String SPLIT_BAR_VERTICAL             = ".splitBarVertical".intern()                ;
   String SPLIT_BAR_HORIZONTAL           = ".splitBarHorizontal".intern()              ;
   String SPLIT_BAR_LOCK_TOP             = ".splitBarLockTop".intern()                 ;
   String SPLIT_BAR_LOCK_BOTTOM          = ".splitBarLockBottom".intern()              ;
   String SPLIT_BAR_LOCK_LEFT            = ".splitBarLockLeft".intern()                ;
   String SPLIT_BAR_LOCK_RIGHT           = ".splitBarLockRight".intern()               ;
   /**
    * TAB_TOP through TAB_RIGHT are separate from the plain TOP, RIGHT, BOTTOM and LEFT that
    * TAB_PLACEMENT_NAMES holds, so those values do not appear in that array.
    */
   String TAB_TOP                        = "tabTop".intern()                           ;
   String TAB_BOTTOM                     = "tabBottom".intern()                        ;
   String TAB_LEFT                       = "tabLeft".intern()                          ;
   String TAB_RIGHT                      = "tabRight".intern()                         ;
   /**
    * These four must stay above TAB_PLACEMENT_NAMES, whose initializer names them; moving them
    * below it would be an illegal forward reference.
    */
   String LEFT                           = "left".intern()                             ;
   String RIGHT                          = "right".intern()                            ;
   String TOP                            = "top".intern()                              ;
   String BOTTOM                         = "bottom".intern()                           ;
   String TAB_BOX_TOP                    = "tabBoxTop".intern()                        ;
   String TAB_BOX_BOTTOM                 = "tabBoxBottom".intern()                     ;
   String TAB_BOX_LEFT                   = "tabBoxLeft".intern()                       ;
   String TAB_BOX_RIGHT                  = "tabBoxRight".intern()                      ;
   String TAB_GROWTH                     = "tabGrowth".intern()                        ;
   String TAB_OVERLAP                    = "tabOverlap".intern()                       ;
   String TAB_PLACEMENT                  = "tabPlacement".intern()                     ;
   String TAB_ALIGNMENT                  = "tabAlignment".intern()                     ;
   /**
    * Index order is top 0, right 1, bottom 2, left 3. For example, a value "bottom" compared with
    * equals against each entry in turn first matches at index 2; "tabBottom" matches nothing.
    */
   String[] TAB_PLACEMENT_NAMES          = new String[] {TOP, RIGHT, BOTTOM, LEFT}     ;
   /**
    * Only two entries: "start" at 0 and "end" at 1. "center" is absent, so a search for CENTER
    * here returns no match.
    */
   String[] TAB_ALIGNMENT_NAMES          = new String[] {START, END}                   ;
   String HORIZONTAL_SEPARATOR           = "horizontalSeparator".intern()              ;
   String EXPANDED                       = "expanded".intern()                         ;
   String ALIGN                          = "alignment".intern()                        ;
   String VERTICAL_GAP                   = "verticalGap".intern()                      ;
   String HORIZONTAL_GAP                 = "horizontalGap".intern()                    ;
   String LINE_COLOR                     = "lineColor".intern()                        ;
   /**
    * "backgroundImage" is the first entry of IMG_TAG_NAMES.
    */
   String BACKGROUND_IMAGE               = "backgroundImage".intern()                  ;
   String TAB_ORDER                      = "tabOrder".intern()                         ;
   String IGNORE_EVENTS                  = "ignoreEvents".intern()                     ;
   /**
    * The stored key is "nativeDroppable", in line with the onNative handler names rather than the
    * constant name.
    */
   String EXTERNALLY_DROPPABLE           = "nativeDroppable".intern()                  ;
   String ALLOW_DISABLED_CAPTION         = "allowDisabledCaption".intern()             ;
   /**
    * TITLE_POSITION and TITLE_ALIGNMENT hold "captionPosition" and "captionAlignment", so they
    * belong to the caption keys by value even though TITLE further down is "title".
    */
   String CAPTION                        = "caption".intern()                          ;
   String TITLE_POSITION                 = "captionPosition".intern()                  ;
   String TITLE_ALIGNMENT                = "captionAlignment".intern()                 ;
   String CAPTION_COLOR                  = "captionColor".intern()                     ;
   /**
    * The caption font keys are the FONT_* keys with a "caption" prefix and the first letter
    * raised, such as "fontWeight" becoming "captionFontWeight"; the values are separate strings,
    * so each must be compared on its own.
    */
   String CAPTION_FONT_WEIGHT            = "captionFontWeight".intern()                ;
   String CAPTION_FONT_STYLE             = "captionFontStyle".intern()                 ;
   String CAPTION_FONT_SIZE              = "captionFontSize".intern()                  ;
   String CAPTION_FONT_FAMILY            = "captionFontFamily".intern()                ;
   String CAPTION_TEXT_DECORATION        = "captionTextDecoration".intern()            ;
   // start with dot, to be specified that we need to use class attribute
   String QUESTION_IMAGE_CLASS           = ".questionImg".intern()                     ;
   /**
    * None of these dotted image class names is in IMG_TAG_NAMES, which holds only undotted keys.
    */
   String WARNING_IMAGE_CLASS            = ".warningImg".intern()                      ;
   String ERROR_IMAGE_CLASS              = ".errorImg".intern()                        ;
   String INFO_IMAGE_CLASS               = ".informationImg".intern()                  ;
   String PLAIN_IMAGE_CLASS              = ".plainImg".intern()                        ;
   String MESSAGE                        = "message".intern()                          ;
   /**
    * "type" is a short, generic key; an equals test against it matches any text that is exactly
    * "type".
    */
   String TYPE                           = "type".intern()                             ;
   String SELECTABLE                     = "selectable".intern()                       ;
   /**
    * The placement keys spell out "TextToImagePlacement", while the alignment keys after them are
    * "horizontalAlignment" and "verticalAlignment", distinct from ALIGN's "alignment".
    */
   String TEXT_PLACEMENT_HORIZONTAL      = "horizontalTextToImagePlacement".intern()   ;
   String TEXT_PLACEMENT_VERTICAL        = "verticalTextToImagePlacement".intern()     ;
   String ALIGN_HORIZONTAL               = "horizontalAlignment".intern()              ;
   String ALIGN_VERTICAL                 = "verticalAlignment".intern()                ;
   /**
    * "inputMask" is a different key from MASK's "mask" further down.
    */
   String INPUT_CASE                     = "inputCase".intern()                        ;
   String INPUT_MASK                     = "inputMask".intern()                        ;
   /**
    * The three shortcut keys all start with "shortcut", so a startsWith("shortcut") test matches
    * every one.
    */
   String SHORTCUT                       = "shortcut".intern()                         ;
   String SHORTCUT_TEXT                  = "shortcutText".intern()                     ;
   String SHORTCUT_WHEN_SHOWING_ONLY     = "shortcutWhenShowingOnly".intern()          ;
   String ACTIVATION_KEY                 = "activationKey".intern()                    ;
   /**
    * The index and position keys are separate strings; END_TEXT_POSITION's value is
    * "endSelectTextPosition", not "endTextPosition".
    */
   String CURSOR_INDEX                   = "cursorIndex".intern()                      ;
   String END_SELECT_INDEX               = "endSelectIndex".intern()                   ;
   String MAX_LENGTH                     = "maxLength".intern()                        ;
   String SELECTED_TEXT                  = "selectedText".intern()                     ;
   String SELECTED_STYLE                 = "selectedStyle".intern()                    ;
   String START_TEXT_POSITION            = "startTextPosition".intern()                ;
   /**
    * The value includes "Select", so it pairs with END_SELECT_INDEX's naming rather than with
    * START_TEXT_POSITION's "startTextPosition".
    */
   String END_TEXT_POSITION              = "endSelectTextPosition".intern()            ;
   String LINE_COUNT                     = "lineCount".intern()                        ;
   /**
    * The default value is the same pooled "default" as DEFAULT and CURSOR_NAMES index 12, so a
    * value equal to "default" cannot show which constant was meant.
    */
   String COMBOBOX_POPUP_POLICY          = "popupPolicy".intern()                      ;
   String COMBOBOX_POPUP_POLICY_DEFAULT  = "default".intern()                          ;
   String COMBOBOX_POPUP_POLICY_WHEN_FOCUSED  = "whenActive".intern()                  ;
   String COMBOBOX_BUTTON_POLICY         = "buttonPolicy".intern()                     ;
   String COMBOBOX_SHOW_BUTTON_ALWAYS    = "always".intern()                           ;
   String COMBOBOX_SHOW_BUTTON_NEVER     = "never".intern()                            ;
   /**
    * "whenActive" is also COMBOBOX_POPUP_POLICY_WHEN_FOCUSED's value; both fields hold the same
    * pooled string, so == and equals cannot tell them apart.
    */
   String COMBOBOX_SHOW_BUTTON_WHEN_FOCUSED  = "whenActive".intern()                   ;
   /**
    * "fill" is a plain literal but still pooled, so the four entries are start 0, center 1, end 2,
    * fill 3. A value "stretch" is not found here, though it is in BOX_ALIGN_NAMES.
    */
   String[] GRID_ALIGN_NAMES             = { START,CENTER,END,"fill"}                  ;
   String COLUMN_SPAN                    = "gridColumnSpan".intern()                   ;
   String ROW_SPAN                       = "gridRowSpan".intern()                      ;
   String VALIGN                         = "gridVerticalAlignment".intern()            ;
   String HALIGN                         = "gridHorizontalAlignment".intern()          ;
   String V_GRAB_SPACE                   = "gridVerticalGrabSpace".intern()            ;
   String H_GRAB_SPACE                   = "gridHorizontalGrabSpace".intern()          ;
   /**
    * CARD_NAME is the only card key; CARD_PANE further down is a separate type name.
    */
   String CARD_NAME                      = "cardName".intern()                         ;
   String H_INDENT                       = "hIndent".intern()                          ;
   /**
    * The value "stop-color" contains a hyphen, unlike the camel-case keys elsewhere, so it must be
    * matched exactly.
    */
   String STOP                           = "stop".intern()                             ;
   String STOP_OFFSET                    = "offset".intern()                           ;
   String STOP_COLOR                     = "stop-color".intern()                       ;
   String X1                             = "x1".intern()                               ;
   String X2                             = "x2".intern()                               ;
   String Y1                             = "y1".intern()                               ;
   String Y2                             = "y2".intern()                               ;
   /**
    * These five window image keys are all entries of IMG_TAG_NAMES.
    */
   String IMAGE_MAX                      = "maximizeImage".intern()                    ;
   String IMAGE_MIN                      = "minimizeImage".intern()                    ;
   String IMAGE_CLOSE                    = "closeImage".intern()                       ;
   String IMAGE_RESTORE                  = "restoreImage".intern()                     ;
   String IMAGE_ICON                     = "iconImage".intern()                        ;
   /**
    * Each window flag is its own key; MINIMIZED and MAXIMIZED hold "minimized" and "maximized",
    * distinct from MINIMIZABLE and MAXIMIZABLE.
    */
   String TITLE                          = "title".intern()                            ;
   String MINIMIZABLE                    = "minimizable".intern()                      ;
   String MAXIMIZABLE                    = "maximizable".intern()                      ;
   String CLOSABLE                       = "closable".intern()                         ;
   String MINIMIZED                      = "minimized".intern()                        ;
   String MAXIMIZED                      = "maximized".intern()                        ;
   String RESIZABLE                      = "resizable".intern()                        ;
   String CENTERED                       = "centered".intern()                         ;
   String SHOW_TITLE_BAR                 = "showTitleBar".intern()                     ;
   /**
    * The compass names are separate strings, apart from the center value, which reuses CENTER.
    */
   String BORDER_POSITION                = "borderPosition".intern()                   ;
   String BORDER_POSITION_WEST           = "west".intern()                             ;
   String BORDER_POSITION_EAST           = "east".intern()                             ;
   /**
    * The same reference as CENTER, so BORDER_POSITION_CENTER == CENTER is true, and the value
    * "center" also equals index 1 of PACK_NAMES, BOX_ALIGN_NAMES and GRID_ALIGN_NAMES.
    */
   String BORDER_POSITION_CENTER         = CENTER                                      ;
   String BORDER_POSITION_NORTH          = "north".intern()                            ;
   String BORDER_POSITION_SOUTH          = "south".intern()                            ;
   /**
    * The key is "boxFlex", not "flex".
    */
   String FLEX                           = "boxFlex".intern()                          ;
   String PACK                           = "pack".intern()                             ;
   /**
    * Entries are start 0, center 1, end 2; a search for "stretch" here fails.
    */
   String[] PACK_NAMES                   = new String[] {START, CENTER, END}           ;
   /**
    * The first three entries match PACK_NAMES in the same order, so indexes 0 to 2 mean the same
    * in both arrays; only index 3, "stretch", is extra.
    */
   String[] BOX_ALIGN_NAMES              = new String[] {START, CENTER, END, "stretch".intern() };
   String SHOW                           = "show".intern()                             ;
   String HEADER                         = "header".intern()                           ;
   /**
    * These keys use "title", while the caption keys above use "caption"; the two families never
    * overlap.
    */
   String TITLE_BACKGROUND               = "titleBackgroundColor".intern()             ;
   String TITLE_FOREGROUND               = "titleColor".intern()                       ;
   // start with dot, to be specified that we need to use class attribute
   String CLASS_CLOSE_BUTTON             = ".closeButton".intern()                     ;
   /**
    * Dotted like the other class-attribute values, so each of these never equals an undotted key.
    */
   String CLASS_MIN_BUTTON               = ".minButton".intern()                       ;
   String CLASS_MAX_BUTTON               = ".maxButton".intern()                       ;
   String CLASS_TITLE_BAR                = ".titleBar".intern()                        ;
   /**
    * CLASSNAME holds "class", the attribute that the dot-prefixed values are aimed at, according
    * to the comments above them.
    */
   String ID                             = "id".intern()                               ;
   String CLASSNAME                      = "class".intern()                            ;
   String NAME                           = "name".intern()                             ;
   /**
    * These are strings, not booleans; they equal what Boolean.toString returns, and
    * Boolean.parseBoolean reads them as true and false.
    */
   String TRUE                           = "true".intern()                             ;
   String FALSE                          = "false".intern()                            ;
   /**
    * The state keys "selected", "highlighted" and "editing" differ from the similar event and
    * style keys above.
    */
   String SELECTED                       = "selected".intern()                         ;
   String HIGHLIGHTED                    = "highlighted".intern()                      ;
   String EDITING                        = "editing".intern()                          ;
   String GROUP                          = "group".intern()                            ;
   String TEXT                           = "text".intern()                             ;
   String VALUE                          = "value".intern()                            ;
   String SORT_VALUE                     = "sortValue".intern()                        ;
   String MASK                           = "mask".intern()                             ;
   String MASK_DATATYPE                  = "maskDataType".intern()                     ;
   /**
    * "draggable" and "droppable" differ from EXTERNALLY_DROPPABLE's "nativeDroppable".
    */
   String DRAGGABLE                      = "draggable".intern()                        ;
   String DROPPABLE                      = "droppable".intern()                        ;
   String SCROLL_SCROLLBUTTON            = "scrollButton".intern()                     ;
   String SCROLL_THUMBBUTTON             = "thumbButton".intern()                      ;
   /**
    * FONT_NAME holds "fontFamily", so text keyed "fontName" does not match.
    */
   String FONT_NAME                      = "fontFamily".intern()                       ;
   String FONT_WEIGHT                    = "fontWeight".intern()                       ;
   /**
    * The font weight and style values are plain literals and so compile-time constants, copied
    * into callers and usable as switch case labels. FONT_WEIGHT_NORMAL and FONT_STYLE_NORMAL are
    * the same pooled "normal", so the value alone cannot show which property it came from.
    */
   String FONT_WEIGHT_BOLD               = "bold"                                      ;
   String FONT_WEIGHT_NORMAL             = "normal"                                    ;
   String FONT_STYLE                     = "fontStyle".intern()                        ;
   String FONT_STYLE_ITALIC              = "italic"                                    ;
   String FONT_STYLE_NORMAL              = "normal"                                    ;
   String FONT_STYLE_OBLIQUE             = "oblique"                                   ;
   /**
    * The decoration values are plain literals; "line-through" keeps its hyphen, and "none" is the
    * same pooled string as NONE.
    */
   String TEXT_DECORATION                = "textDecoration".intern()                   ;
   String TEXT_DECORATION_NONE           = "none"                                      ;
   String TEXT_DECORATION_LINETHROUGH    = "line-through"                              ;
   String TEXT_DECORATION_OVERLINE       = "overline"                                  ;
   String TEXT_DECORATION_UNDERLINE      = "underline"                                 ;
   String FONT_SIZE                      = "fontSize".intern()                         ;
   String FONT_ANTI_ALIAS                = "fontAntiAlias".intern()                    ;
   /**
    * RESIZEABLE's "resizeable" and RESIZABLE's "resizable" are distinct keys, so one never matches
    * the other.
    */
   String EDITABLE                       = "editable".intern()                         ;
   String RESIZEABLE                     = "resizeable".intern()                       ;
   String SORTABLE                       = "sortable".intern()                         ;
   /**
    * "ascending" and "descending" are undotted and differ from the dotted class names above.
    */
   String ASCENDING                      = "ascending".intern()                        ;
   String DESCENDING                     = "descending".intern()                       ;
   String SORT                           = "sort".intern()                             ;
   /**
    * SORT_PRIORITY and SORT_DEPTH are separate keys.
    */
   String SORT_PRIORITY                  = "sortPriority".intern()                     ;
   String SORT_DEPTH                     = "sortDepth".intern()                        ;
   /**
    * An int compile-time constant: its 0 is copied into every class that reads it, so changing it
    * requires recompiling those classes.
    */
   int    DEFAULT_SORT_DEPTH             = 0                                           ;
   /**
    * The two data type values are "number" and "string"; equals is case-sensitive, so "Number"
    * would match neither.
    */
   String DATA_TYPE                      = "dataType".intern()                         ;
   String NUMBER                         = "number".intern()                           ;
   String STRING                         = "string".intern()                           ;
   String TREE_LINE_COLOR                = "treeLineColor".intern()                    ;
   String HIGHLIGHT_FOREGROUND           = "highlightColor".intern()                   ;
   String HIGHLIGHT_BACKGROUND           = "highlightBackgroundColor".intern()         ;
   /**
    * TABLE_CELL holds just "cell".
    */
   String MENUITEM                       = "menuItem".intern()                         ;
   String POPUPMENU                      = "popupMenu".intern()                        ;
   String TABLE_CELL                     = "cell".intern()                             ;
   /**
    * The scrollbar keys come in horizontal and vertical pairs whose values differ only by that
    * prefix, such as "horizontalIncrement" and "verticalIncrement".
    */
   String VERTICAL_SCROLLBAR_POLICY      = "verticalScrollBarPolicy".intern()          ;
   String HORIZONTAL_SCROLLBAR_POLICY    = "horizontalScrollBarPolicy".intern()        ;
   String HORIZONTAL_SCROLLBAR           = "horizontalScrollBar".intern()              ;
   String VERTICAL_SCROLLBAR             = "verticalScrollBar".intern()                ;
   String HORIZONTAL_SCROLLBAR_MAX       = "horizontalMaxPosition".intern()            ;
   String VERTICAL_SCROLLBAR_MAX         = "verticalMaxPosition".intern()              ;
   String HORIZONTAL_SCROLLBAR_INCREMENT = "horizontalIncrement".intern()              ;
   String VERTICAL_SCROLLBAR_INCREMENT   = "verticalIncrement".intern()                ;
   String HORIZONTAL_SCROLLBAR_PAGE_INCREMENT = "horizontalPageIncrement".intern()     ;
   String VERTICAL_SCROLLBAR_PAGE_INCREMENT   = "verticalPageIncrement".intern()       ;
   String HORIZONTAL_SCROLLBAR_VISIBLE_AMOUNT = "horizontalVisibleAmount".intern()     ;
   String VERTICAL_SCROLLBAR_VISIBLE_AMOUNT   = "verticalVisibleAmount".intern()       ;
   String SCROLLBAR_FOCUSABLE               = "scrollbarFocusable".intern()            ;
   /**
    * The type names are distinct strings; "button" and TOOLBAR_BUTTON's "toolBarButton" do not
    * match each other.
    */
   String MENUBAR                        = "menuBar".intern()                          ;
   String HORIZONTAL_TOOLBAR             = "horizontalToolBar".intern()                ;
   String VERTICAL_TOOLBAR               = "verticalToolBar".intern()                  ;
   String BUTTON                         = "button".intern()                           ;
   String PANEL                          = "panel".intern()                            ;
   String HORIZONTAL_BOX_PANE            = "horizontalBoxPane".intern()                ;
   String VERTICAL_BOX_PANE              = "verticalBoxPane".intern()                  ;
   String CARD_PANE                      = "cardPane".intern()                         ;
   String HORIZONTAL_FLOW_PANE           = "horizontalFlowPane".intern()               ;
   String VERTICAL_FLOW_PANE             = "verticalFlowPane".intern()                 ;
   String FREE_PANE                      = "freePane".intern()                         ;
   String GRID_PANE                      = "gridPane".intern()                         ;
   String BORDER_PANE                    = "borderPane".intern()                       ;
   /**
    * The same pooled "default" as COMBOBOX_POPUP_POLICY_DEFAULT and CURSOR_NAMES index 12.
    */
   String DEFAULT                        = "default".intern()                          ;
   String IMAGE_ROLLOVER                 = "mouseOverImage".intern()                   ;
   String IMAGE_PRESSED                  = "pressedImage".intern()                     ;
   String IMAGE                          = "image".intern()                            ;
   String IMAGE_DISABLED                 = "disabledImage".intern()                    ;
   String IMAGE_HINT                     = "hintImage".intern()                        ;
   /**
    * The three table images are entries of IMG_TAG_NAMES; their values read "expandedImage",
    * "collapsedImage" and "leafImage".
    */
   String TABLE_OPEN_IMAGE               = "expandedImage".intern()                    ;
   String TABLE_CLOSED_IMAGE             = "collapsedImage".intern()                   ;
   String TABLE_LEAF_IMAGE               = "leafImage".intern()                        ;
   /**
    * Scroll positions use "verticalScrollPosition" and "horizontalScrollPosition", while the
    * slider keys below are unprefixed, such as "position".
    */
   String POS_VERTICAL                   = "verticalScrollPosition".intern()           ;
   String POS_HORIZONTAL                 = "horizontalScrollPosition".intern()         ;
   /**
    * The slider keys have no prefix, so "increment" is distinct from the scrollbar keys'
    * "horizontalIncrement" and "verticalIncrement".
    */
   String SLIDER_MIN                     = "minPosition".intern()                      ;
   String SLIDER_MAX                     = "maxPosition".intern()                      ;
   String SLIDER_POS                     = "position".intern()                         ;
   String SLIDER_INCREMENT               = "increment".intern()                        ;
   String SLIDER_PAGE_INCREMENT          = "pageIncrement".intern()                    ;
   String SLIDER_VISIBLE_AMOUNT          = "visibleAmount".intern()                    ;
   /**
    * These four handler names are declared before ON_EVENT_NAMES so that its initializer can
    * reference them without a forward reference.
    */
   String ON_STATE_CHANGE                = "onStateChange".intern()                    ;
   String ON_POSITION_CHANGE             = "onPositionChange".intern()                 ;
   String ON_SELECT                      = "onSelect".intern()                         ;
   String ON_COMMAND                     = "onCommand".intern()                        ;

   /**
    * Thirty-two entries. intern() on an already pooled string returns that same instance, so each
    * entry is the identical reference held by its constant. "onCreate" and "onLoad" appear only
    * here. Handler names such as onEditorOpen, onSelectionChange, onMinimize or onValidate are not
    * listed, so a search here misses them.
    */
   final static String[] ON_EVENT_NAMES = {ON_BEFORE_ACTIVE_LOST.intern(),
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
	                                       ON_WINDOW_CLOSING.intern()};

	/**
	 * Eighteen undotted image keys, from "backgroundImage" to "selectedImage". The width and
	 * height keys and the dotted image class names are not included, so a membership test here
	 * separates image-valued keys from everything else.
	 */
	final static String[] IMG_TAG_NAMES = {BACKGROUND_IMAGE,
										   IMAGE_CLOSE,
										   IMAGE_DISABLED,
										   IMAGE_ICON,
										   IMAGE_MAX,
										   IMAGE_MIN,
										   IMAGE_RESTORE,
										   IMAGE_ROLLOVER,
										   IMAGE_HINT,
										   IMAGE_PRESSED,
										   IMAGE,
										   TABLE_CLOSED_IMAGE,
										   TABLE_LEAF_IMAGE,
										   TABLE_OPEN_IMAGE,
										   IMAGE_DISABLED_SELECTED,
										   IMAGE_PRESSED_SELECTED,
										   IMAGE_ROLLOVER_SELECTED,
										   IMAGE_SELECTED };

   /**
    * INPUT_FORMAT and OUTPUT_FORMAT are separate keys, so setting one leaves the other unset.
    */
   String INPUT_FORMAT                  = "inputFormat".intern();   
   String OUTPUT_FORMAT                 = "outputFormat".intern();
   /**
    * Declared after ON_EVENT_NAMES and absent from it, so a search of that array for "onValidate"
    * finds nothing.
    */
   String ON_VALIDATE                   = "onValidate".intern();
    
   /**
    * TAB_DISPLAY_POLICY is the key; "scrolling", "stacked" and "grouped" are distinct values that
    * no array groups.
    */
   String TAB_DISPLAY_POLICY           = "tabDisplayPolicy".intern();
   String TAB_DISPLAY_POLICY_SCROLLING = "scrolling".intern();
   String TAB_DISPLAY_POLICY_STACKED   = "stacked".intern();
   String TAB_DISPLAY_POLICY_GROUPED   = "grouped".intern();
   /**
    * Its value "allowSameKeyMatch" begins differently from "keyMatch" and "keyMatchReset", so a
    * prefix test on "keyMatch" does not catch it.
    */
   String ALLOW_SAME_KEY_MATCH         = "allowSameKeyMatch".intern();
}
