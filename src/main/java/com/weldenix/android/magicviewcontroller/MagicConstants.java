/*
 * Collects the string keys, file names, editor URLs and flags shared across the view controller,
 * so every reader of a key uses the same spelling. The padding keys, for one, are looked up by
 * MagicListAdapter inside each section's JSON with optJSONObject and optInt. Every project URL is
 * built by appending a ProjectID query to one common base, either as a fixed constant or at
 * runtime through getUiUrl for any id. Apart from string concatenation at class load there is no
 * logic, and UI_URL is the only field that is not final.
 */
package com.weldenix.android.magicviewcontroller;

public class MagicConstants {
	
	/**
	 * Plain file name with no directory part, so the code that opens it decides where it lives.
	 */
	public static final String UI_NAME="ui.json";
	public static final String TRANSLATIONS_JSON="translations.json";
	private static final String LOCAL_UI_URL = "http://192.168.0.107/MagicViewEditor/frmUiJson.aspx?";

	/**
	 * Common prefix for every editor URL below; it already ends in '?', so each constant appends
	 * only its query parameters.
	 */
	private static final String UI_URL_BASE = "https://203.0.113.10/MagicViewEditor/frmUiJson.aspx?";
	/**
	 * Each project constant is the base plus a ProjectID parameter; some also carry
	 * hideFor=Android, while others such as UI_URL_TIMEFORGOLF and UI_URL_HELPDESK have only the
	 * id.
	 */
	public static final String UI_URL_BLANK_PROJECT = UI_URL_BASE + "ProjectID=11&hideFor=Android";
	public static final String UI_URL_TIMEFORGOLF = UI_URL_BASE + "ProjectID=8";
	public static final String UI_URL_HELPDESK = UI_URL_BASE + "ProjectID=5";
	public static final String UI_URL_THELIST = UI_URL_BASE + "ProjectID=4";
	public static final String UI_URL_VIPSTER = UI_URL_BASE + "ProjectID=25&hideFor=Android";
	public static final String UI_URL_GO2PARTY = UI_URL_BASE + "ProjectID=20&hideFor=Android";
	public static final String UI_URL_1188 = UI_URL_BASE + "ProjectID=19&hideFor=Android";
	public static final String UI_URL_SNAPP_GUIDES = UI_URL_BASE + "ProjectID=21&hideFor=Android";
	public static final String UI_URL_BIZI_SI = UI_URL_BASE + "ProjectID=12&hideFor=Android";
	public static final String UI_URL_ONLINE_GYM_4_ME = UI_URL_BASE + "ProjectID=60&hideFor=Android";
	public static final String UI_URL_SOLVARA = UI_URL_BASE + "ProjectID=63&hideFor=Android";

	/**
	 * getUiUrl builds from this alias, but the fixed project constants above use UI_URL_BASE
	 * directly, so repointing this would change runtime-built URLs only.
	 */
	private static final String UI_URL_DEFAULT_BASE = UI_URL_BASE;
	/**
	 * Static and not final, so one value is shared by all readers; nothing in this class assigns
	 * it, so it stays null until some caller sets it.
	 */
	public static String UI_URL;
	/**
	 * Compile-time boolean constants; Java inlines static final primitives into the classes that
	 * read them, so changing one needs those classes recompiled too.
	 */
	public static final boolean GO_2_PARTY = false;

	
	public static final boolean DEF_VIPSTER = false;
	public static final boolean DEF_SNAPP = true;
	
	/**
	 * Always appends hideFor=Android: getUiUrl(11) yields exactly UI_URL_BLANK_PROJECT, while
	 * getUiUrl(8) differs from UI_URL_TIMEFORGOLF by that suffix. The id is concatenated as is,
	 * with no range check, so 0 or negative ids pass straight through.
	 */
	public static String getUiUrl(int projectId){
		return UI_URL_DEFAULT_BASE + "ProjectID="+ projectId+"&hideFor=Android";
	}
	//**************Ui names**************************
	public static final String FLEXIBLE_PROPERTIES="flexibleProperties";
	public static final String FLEXIBLE_HEIGHT = "flexibleHeight";
	/**
	 * The Java name says top but the key is 'flexibleY', matching the coordinate style of TOP and
	 * LEFT below.
	 */
	public static final String FLEXIBLE_TOP = "flexibleY";

	/**
	 * Position keys use coordinate names, TOP being 'y' and LEFT 'x', while BOTTOM keeps the plain
	 * word.
	 */
	public static final String TOP = "y";
	public static final String LEFT = "x";
	/**
	 * Same string as IMAGE_CAP_BOTTOM, so either constant reads the same key.
	 */
	public static final String BOTTOM = "bottom";
	public static final String CONDITIONAL_PROPERTIES="conditionalProperties";
	public static final String VISIBLE="visible";
	public static final String ENABLED="enabled";
	public static final String TIMERS="timers";
	public static final String TIMER_INTERVAL="interval";
	public static final String TIMER_REPEATS="repeats";
	public static final String CHECKABLE="checkable";
	public static final String PULLABLES="pullables";
	/**
	 * Same value as ELEMENT_NAME; both resolve to 'name'.
	 */
	public static final String NAME="name";
	/**
	 * The RESULT_ strings differ from their Java names: RESULT_NAME is 'fieldName', RESULT_TYPE
	 * 'fieldType' and RESULT_VALUE 'fieldValue'.
	 */
	public static final String RESULT_NAME="fieldName";
	public static final String RESULT_TYPE="fieldType";
	public static final String RESULT_VALUE="fieldValue";
	public static final String RESULT_FIELDS="resultFields";
	public static final String RESULT_FIELD="resultField";
	public static final String RESULT_FIELD_ID="resultFieldId";
	/**
	 * CELL_TEMPLATE is stored under 'cellName', so searching data for the Java name will not find
	 * it.
	 */
	public static final String CELL_TEMPLATE = "cellName";
	public static final String DEFAULT_CELL_NAME="defaultCellName";
	public static final String EMPTY_LIST_CELL_NAME = "emptyListCellName";
	public static final String FOOTER_CELL_NAME = "footerCellName";
	public static final String CELL_BACKGROUND="cellBackground";
	/**
	 * Cell images come in four positions (first, middle, last, single), each paired with a key
	 * that adds the 'Pressed' suffix.
	 */
	public static final String CELL_FIRST="firstCellImage";
	public static final String CELL_FIRST_PRESSED="firstCellImagePressed";
	public static final String CELL_MIDDLE="middleCellImage";
	public static final String CELL_MIDDLE_PRESSED="middleCellImagePressed";
	public static final String CELL_LAST="lastCellImage";
	public static final String CELL_LAST_PRESSED="lastCellImagePressed";
	public static final String CELL_SINGLE="singleCellImage";
	public static final String CELL_SINGLE_PRESSED="singleCellImagePressed";
	public static final String LIST="list";
	public static final String LIST_GROUPS="listGroups";
	public static final String SUB_ITEMS_FIELD_NAME="dataSubItems";
	public static final String SUB_ITEMS_CELL_NAME="subItemsCellName";
	public static final String DATE_PICKERS = "datePickers";
	public static final String MAX_LENGTH = "maxLength";
	public static final String FONT_NAME = "fontName";
	public static final String BOLD = "bold";
	public static final String LABELS = "labels";
	/**
	 * TEXT_SIZE reads the key 'fontSize'.
	 */
	public static final String TEXT_SIZE = "fontSize";
	public static final String TEXT_ALIGNMENT = "textAlignment";
	public static final String ALIGNMENT = "alignment";
	public static final String COLOR = "color";
	public static final String COLOR_PRESSED = "colorPressed";
	/**
	 * DEFAULT_TEXT maps to the bare key 'text'.
	 */
	public static final String DEFAULT_TEXT = "text";
	public static final String HINT = "hint";
	public static final String ENTRY_TYPE = "entryType";
	public static final String TEXT_FIELDS = "textFields";
	public static final String ID_FIELD = "idField";
	public static final String ID_FIELD_NEW = "idFieldNew";
	public static final String MULTIPLE_SELECT = "multipleSelect";
	public static final String MULTIPLE_SELECT_FIELD = "multipleSelectField";
	/**
	 * URL reads 'urlData'; the bare string 'url' is the value of URL_TYPE_URL instead.
	 */
	public static final String URL = "urlData";
	public static final String NAVIGATION_BAR="navBar";
	public static final String APPEND_VALUE = "appendValue";
	public static final String SET_VALUE = "setValue";
	public static final String LINK_FILTER = "linkFilter";
	public static final String LINK_FILTER_VALUE = "linkFilterValue";
	public static final String LINK = "link";
	public static final String MAGIC_VIEWS="magicViews";
	public static final String EXTERNAL_ELEMENTS="externals";
	public static final String PREFIX_TEXT="prefixText";
	public static final String SUFFIX_TEXT="suffixText";
	public static final String BELOW = "below";
	public static final String ANIMATION = "animation";
	public static final String CAROUSEL_PAGES = "carouselPages";
	public static final String DEFAULT_CAROUSEL_PAGE = "defaultCarouselPage";
	public static final String CAROUSEL_PAGE = "carouselPage";
	public static final String MAX_ITEMS = "maxItems";
	public static final String OFFSET = "offset";
	public static final String UPDATE_FRIENDS_API = "updateFriendsApi";
	
	public static final String MIN_HEIGHT = "minHeight";
	public static final String LIST_CELLS="listCells";
	public static final String URL_REST_METHOD = "method";
	public static final String URL_TYPE_URL = "url";
	public static final String URL_TYPE_API = "api";
	public static final String URL_AFTER_LOAD = "urlAfterLoad";
	/**
	 * URL_TYPE_LOCAL is the abbreviated 'loc', unlike its siblings, which spell out 'url', 'api'
	 * and 'rest'.
	 */
	public static final String URL_TYPE_LOCAL = "loc";
	public static final String URL_TYPE_REST = "rest";
	public static final String URL_TYPE = "urlType";
	public static final String URL_INIT = "urlInit";
	public static final String Z_ORDER = "zOrder";
	
	public static final String NAVIGATION_BARS = "navBars";
	//**************Specifics*******************
	public static final String LIST_POSITION = "LIST_POSITION";
	/**
	 * Like LIST_POSITION, these keys are spelled exactly as their upper-case Java names, which
	 * sets them apart from the camelCase keys around them.
	 */
	public static final String BUTTON_DATA = "BUTTON_DATA";
	public static final String BUTTON_SETTINGS = "BUTTON_SETTINGS";
	public static final String CELL_SETTINGS = "CELL_SETTINGS";
	public static final String TEXT_SETTINGS = "TEXT_SETTINGS";
	public static final String BUTTONS = "buttons";
	public static final String TEXT_MULTILINE = "multiLine";
	/**
	 * Numeric values rather than keys; nothing in this class scales or converts them.
	 */
	public static final int NAVIGATION_BAR_HEIGHT_PX=100;
	public static final int LIST_CELL_MIN_HEIGHT_PT=1;
//************** Specifics- script********************
	
	public static final String SHOW_USER_LOCATION ="showUserLocation";
	public static final String SHOW_ROUTE ="showRoute";
//*************details
	public static final String LINE1="line1";
	public static final String LINE2="line2";
	public static final String LINE3="line3";
	public static final String LINE4="line4";

//*************images
	public static final String HANDLE = "handle";
	/**
	 * These three keys start with a capital letter, unlike their neighbours, and org.json key
	 * lookups are case-sensitive, so the spelling must match the data exactly.
	 */
	public static final String LINE_HEIGHT = "LineHeight";
	public static final String BORDER_WIDTH = "BorderWidth";
	public static final String BORDER_COLOR = "BorderColor";
	public static final String IMAGES = "images";
	public static final String IMAGE = "image";
	public static final String IMAGE_DISABLED = "imageDisabled";
	public static final String CORNER_RADIUS = "cornerRadius";
	public static final String IMAGE_PRESSED = "imagePressed";
	public static final String IMAGE_TILED_X = "imageTiledX";
	public static final String IMAGE_TILED_Y = "imageTiledY";
	public static final String IMAGE_NORMAL = "imageNormal";
	public static final String IMAGE_CHECKED = "imageChecked";
	/**
	 * OVERLAY_ names map to 'image...Color' keys, so OVERLAY_COLOR_PRESSED is 'imagePressedColor',
	 * and the _RADIUS variants add 'Radius' at the end.
	 */
	public static final String OVERLAY_COLOR_PRESSED = "imagePressedColor";
	public static final String OVERLAY_COLOR_DISABLED = "imageDisabledColor";
	public static final String OVERLAY_COLOR_PRESSED_RADIUS = "imagePressedColorRadius";
	public static final String OVERLAY_COLOR_DISABLED_RADIUS = "imageDisabledColorRadius";
	public static final String IMAGE_CAP = "imageCap";

	/**
	 * The side constants for the image cap are bare words ('left', 'right', 'top', 'bottom') with
	 * no 'imageCap' prefix.
	 */
	public static final String IMAGE_CAP_LEFT = "left";

	public static final String IMAGE_CAP_RIGHT = "right";

	public static final String IMAGE_CAP_TOP = "top";

	public static final String IMAGE_CAP_BOTTOM = "bottom";


	//*************views
	public static final String SCREEN="screen";
	public static final String VIEW="view";
	public static final String TYPE="type";
	public static final String WEBKIT="webkit";
	public static final String MAPS = "maps";

	public static final String BACKGROUND="background";
	public static final String BACK="back";
	/**
	 * CELL_DATA, CELL_ROW and TEXT_DATA use the upper-case self-named form even though they sit
	 * among camelCase keys.
	 */
	public static final String CELL_DATA="CELL_DATA";
	public static final String CELL_ROW="CELL_ROW";
	public static final String TEXT_DATA="TEXT_DATA";
	public static final String TITLE="title";
	/**
	 * Same string as DATA_FIELD further down; both read 'dataField'.
	 */
	public static final String HINT_DATA_FIELD="dataField";
	public static final String DATA_SOURCE="dataSource";
	public static final String ELEMENTS_IN_ROW="elementsInRow";
	public static final String ELEMENT_NAME="name";

	public static final String KEYBOARD_TOOLBARS = "keyboardToolbars";
	public static final String CAPITALIZATION_TYPE = "capitalizationType";
	public static final String KEYBOARD_TYPE = "keyboardType";
	public static final String TEXT_LINES = "lines";
	
	public static final String CELL_BACKGROUND_TYPE = "CELL_BACKGROUND_TYPE";
	public static final String COORDINATE = "coordinate";
	public static final String COORDINATE_FROM = "coordinateFrom";
	/**
	 * SCREEN_FILTER_1 and SCREEN_FILTER_VALUE_1 just append '1' to the keys of SCREEN_FILTER and
	 * SCREEN_FILTER_VALUE.
	 */
	public static final String SCREEN_FILTER_1 = "screenFilter1";
	public static final String SCREEN_FILTER_VALUE_1 = "screenFilterValue1";
	public static final String SCREEN_FILTER = "screenFilter";
	public static final String SCREEN_MODAL = "screenModal";
	public static final String SCREEN_FILTER_VALUE = "screenFilterValue";
	//*************** carousel
	public static final String CAROUSEL = "carousel";
	public static final String CAROUSEL_CONTENT_WIDTH = "carouselContentWidth";
	//****requests
	public static final String ACTION = "action";
	public static final String ACTION_CALL_NUMBER = "callNumber";
	public static final String ACTION_SEND_SMS = "sendSMS";
	public static final String ACTION_SEND_SMS_NUMBER_FIELD = "numberField";
	public static final String ACTION_SEND_SMS_SUBJECT_FIELD = "subjectField";
	
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String POSITION = "position";
	//************ text view actions
	public static final String DISABLE_FOR_N_SECONDS = "disableForNSecondsOnClick";
	//************ State
	public static final String STATE_ID = "stateID";
	public static final String STATE_ANIMATION = "stateAnimation";
	public static final String STATE_IMAGE = "stateImage";
	
	public static final String CONTENT_MODE = "contentMode";
	
	/**
	 * The CONTENT_PADDING group repeats the PADDING group's pattern with a 'content' prefix.
	 */
	public static final String CONTENT_PADDING = "contentPadding";
	public static final String CONTENT_PADDING_TOP = "contentPaddingTop";
	public static final String CONTENT_PADDING_LEFT = "contentPaddingLeft";
	public static final String CONTENT_PADDING_BOTTOM = "contentPaddingBottom";
	public static final String CONTENT_PADDING_RIGHT = "contentPaddingRight";
	/**
	 * PADDING names a nested object. MagicListAdapter reads PADDING_LEFT, PADDING_TOP,
	 * PADDING_RIGHT and PADDING_BOTTOM from inside it with optInt, so any missing side counts as
	 * 0.
	 */
	public static final String PADDING = "padding";
	public static final String PADDING_TOP = "paddingTop";
	public static final String PADDING_LEFT = "paddingLeft";
	public static final String PADDING_BOTTOM = "paddingBottom";
	public static final String PADDING_RIGHT = "paddingRight";
	
	public static final String BANNER = "banner";

	// back
	public static final String BACKGROUND_COLOR = "backgroundColor";
	public static final String BACKGROUND_COLOR_PRESSED = "backgroundColorPressed";

	/**
	 * Upper-case self-named like the other *_DATA and *_SETTINGS keys.
	 */
	public static final String BUTTON_STATE_INDEX = "BUTTON_STATE_INDEX";
	public static final String CELL_STATE_INDEX = "CELL_STATE_INDEX";

	public static final String DATA_FIELD_ID = "dataFieldId";
	public static final String DATA_FIELD = "dataField";

	public static final String LONGITUDE_FIELD = "longitudeField";
	public static final String LATITUDE_FIELD = "latitudeField";

	public static final String INITIAL_VALUE = "initialValue";
	public static final String INITIAL_SOURCE = "initialSource";
	
}
