/*
 * Feeds an adapter-backed list from a JSON array, showing each row as a MagicListCell built from a
 * named layout in the settings' "listCells". getCount and getItem share one index scheme: several
 * items may share a row, or each parent item may be followed by its child rows, plus an optional
 * footer or single empty-list row. getView picks the layout with findCellSettings and reuses a
 * recycled cell only when its layout name and background type match. It then fills the cell from
 * getItem and stores the row details in the cell's tag. Checked rows are kept per position, and
 * each toggle is pushed to the constructor's observer.
 */
package com.weldenix.android.magicviewcontroller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.cache.ImageUtils;
import com.weldenix.android.magicviewcontroller.elements.MagicListCell;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicTimeTracking;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.lang.ref.WeakReference;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAdapter extends BaseAdapter {
    private final static String CELL_TAG = "CELL";
    
    /**
     * Background types are stored in each cell's tag and compared when a cell is recycled.
     * TYPE_NONE stands for a view that has no such tag.
     */
    private final static int TYPE_NONE = (-1);
    private final static int TYPE_FIRST = 1;
    private final static int TYPE_MIDDLE = 2;
    private final static int TYPE_LAST = 3;
    private final static int TYPE_SINGLE = 4;
    
    private final Context context;
    private final JSONArray items;
    private final JSONArray cells;
    private final String defaultCellName;
    private final String emptyCellName;
    private final String footerCellName;
    private final String subItemsCellName;
    
    /**
     * Maps a row position to the text it was checked with. It is created only when the adapter is
     * checkable, so every access to it must first check the checkable flag.
     */
    private SparseArray<String> checkedItems = null;
    private boolean checkable = false;
    private MagicObservable observable;
    private String resultField;
    
    /**
     * The constructor clamps this to at least 1, which keeps the divisions in getCount and the
     * multiplication in getItem valid.
     */
    private int elementsInRow = 1;
    /**
     * When set, this names a key inside each item that holds an array of child items shown as
     * extra rows after their parent.
     */
    private String dataSubItems = null;
    /**
     * getCount recomputes this on every call and findCellSettings reads it, so it reflects the
     * most recent count.
     */
    private boolean showEmptyCell = false;
    
    private double padding = 1.0;
    
    private Drawable firstCellImage = null;
    private Drawable firstCellImagePressed = null;
    private Drawable middleCellImage = null;
    private Drawable middleCellImagePressed = null;
    private Drawable singleCellImage = null;
    private Drawable singleCellImagePressed = null;
    private Drawable lastCellImage = null;
    private Drawable lastCellImagePressed = null;
    
    /**
     * Runs parallel to cellBackgroundDrawables: even slots hold the normal image and the odd slot
     * after each holds the pressed image, in the order single, first, middle, last.
     */
    final String[] cellBackgroundKeys = new String[] {
            "singleCellImage", "singleCellImagePressed",
            "firstCellImage", "firstCellImagePressed",
            "middleCellImage", "middleCellImagePressed",
            "lastCellImage", "lastCellImagePressed"
    };
    
    /**
     * The named fields are still null when this initializer runs, so every slot starts null.
     * loadBackgroundImages writes only into this array.
     */
    final Drawable[] cellBackgroundDrawables = new Drawable[] {
            singleCellImage, singleCellImagePressed,
            firstCellImage, firstCellImagePressed,
            middleCellImage, middleCellImagePressed,
            lastCellImage, lastCellImagePressed
    };
    
    /**
     * Once set, background images are never loaded again, even for a different cell layout.
     */
    boolean backgroundLoaded = false;
    
    /**
     * Handed to every cell in getView, so a cell can reach its adapter without holding a strong
     * reference to it.
     */
    private WeakReference<JSONAdapter> adapterReference = new WeakReference<JSONAdapter>(this);
    
    private View.OnClickListener clickListener;
    
    /**
     * Reads its layout settings from the JSON, with "emptyListCellName" used only when
     * showEmptyCell is true. It registers the observer on a data observable tagged with
     * "resultField", which checkItem later feeds.
     */
    public JSONAdapter(Context baseContext, Object items, JSONObject settings, double padding, View.OnClickListener clickListener, boolean checkable, Observer observer, boolean showEmptyCell) {
        context = baseContext;
        this.items = toJsonArray(items);
        elementsInRow = settings.optInt("elementsInRow", 1);
        if (elementsInRow < 1) {
        	elementsInRow = 1;
        }
        dataSubItems = settings.optString("dataSubItems", null);
        cells = settings.optJSONArray("listCells");
        defaultCellName = settings.optString("defaultCellName", null);
        emptyCellName = (showEmptyCell) ? settings.optString("emptyListCellName",null) : null;
        footerCellName = settings.optString("footerCellName",null);
        subItemsCellName = settings.optString("subItemsCellName",null);
        resultField = settings.optString("resultField");
        this.padding = padding;
        this.clickListener = clickListener;
        this.checkable = checkable;
        if (checkable) {
        	checkedItems = new SparseArray<String>();
        }
        observable = new MagicObservable(MagicObservable.TYPE_DATA);
        observable.setResultField(resultField);
        observable.addObserver(observer);
    }

	/**
	 * Normalizes the raw items: a JSONArray is used as is, and null or an empty string gives an
	 * empty array. Any other value becomes a one-element array, so a single JSONObject shows as
	 * one row.
	 */
	private JSONArray toJsonArray(Object items) {
		JSONArray array ;
		if (items instanceof JSONArray) {
			array = (JSONArray)items;
		} else if (items instanceof String && TextUtils.isEmpty((String)items)) {
			array = new JSONArray();
		} else if (items != null) {
	        array = new JSONArray();
	        array.put(items);
		} else {
			array = new JSONArray();
		}
		return array;
	}
	
	/**
	 * Returns the number of list rows, not the number of items. For example, with 2 parents
	 * holding 3 and 1 children there are 2 + 4 = 6 entries. With 7 plain items and 3 per row the
	 * result is 3 rows, plus 1 if a footer layout is set.
	 */
	@Override
    public int getCount() {
        showEmptyCell = false;
        int count = (items != null) ? items.length() : 0;
        if (dataSubItems != null) {
            int subItemsCount = 0;
            for (int i = 0; i < count; i++) {
                Object item = items.opt(i);
                if (item instanceof JSONObject) {
                    JSONObject jsonItem = items.optJSONObject(i);
                    Object subItems = jsonItem.opt(dataSubItems);
                    if (subItems instanceof JSONArray) {
                        JSONArray array = (JSONArray) subItems;
                        subItemsCount += array.length();
                    }
                }
            }
            count += subItemsCount;
        }
        if (elementsInRow > 0) {
            // Rounds up so that a partly filled last row still counts, for example 7 / 3 gives 2
            // full rows and the remainder adds a third.
            if (count % elementsInRow == 0) {
                count /= elementsInRow;
            } else {
                count = (count / elementsInRow) + 1;
            }
        }
        boolean shouldShowFooter = true;
        // An empty list with an empty-cell layout shows exactly one row, and in that case no
        // footer is added.
        if (emptyCellName != null && count == 0) {
            count = 1;
            showEmptyCell = true;
            shouldShowFooter = false;
        }
        if (!shouldShowFooter || count <= 0 || footerCellName == null) {
            return count;
        }
        return count + 1;
    }

    @Override
    public JSONObject getItem(int position) {
        // This branch walks a flattened list of parent, then its children, then the next parent,
        // and it ignores elementsInRow. With parents A (children a1, a2) and B, positions 0 to 3
        // give A, A merged with a1, A merged with a2, and B.
        if (dataSubItems != null) {
            int i = 0;
            while (i < items.length()) {
                JSONObject originalItem = items.optJSONObject(i++);
                if (position == 0) {
                    return originalItem;
                }
                position--;
                JSONArray subList = originalItem.optJSONArray(dataSubItems);
                int j = 0;
                while (subList != null && j < subList.length()) {
                    JSONObject subItem = subList.optJSONObject(j++);
                    if (position == 0) {
                        try {
                            // A child row carries its parent's fields merged with its own. If the
                            // merge fails, the child alone is returned.
                            return JSONUtils.mergeJsonObjects(originalItem, subItem);
                        } catch (JSONException e) {
                            return subItem;
                        }
                    }
                    position--;
                }
            }
            // Past the parents and children, as the footer row is: no item.
            return new JSONObject();
        }
        if (elementsInRow > 0) {
        	// Turns the row index into the index of the row's first item. For example, row 2 with
        	// 3 per row starts at item 6.
        	position *= elementsInRow;
        }
        JSONObject object = null;
        if (position < items.length()) {
            if (elementsInRow > 1) {
                JSONArray arrayItems = new JSONArray();
                for (int i = 0; i < elementsInRow; i++) {
                    int index = position + i;
                    try {
                        if (index < items.length()) {
                            arrayItems.put(i, items.opt(index));
                        } else {
                            // Slots past the end of the array are filled with hidden placeholders,
                            // so 7 items at 3 per row make row 2 hold item 6 and two {visible:0}
                            // entries.
                            arrayItems.put(i, new JSONObject("{visible:0}"));
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
                if (arrayItems.length() > 0) {
                	JSONObject rowObj = new JSONObject();
                	
                	try {
                		// A grid row is returned as {"rowData": [...]} rather than as the items
                		// themselves.
                		rowObj.put("rowData", arrayItems);
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                	
                    object = rowObj;
                }
            } else {
            	// A plain string item is wrapped as {"arbRowItem": value}. Any other non-object
            	// type falls through to the empty object below.
            	Object theItem = items.opt(position);
                if (theItem instanceof JSONObject) {
                    object = items.optJSONObject(position);
                } else if (theItem instanceof String) {
                	JSONObject rowObj = new JSONObject();
                	
                	try {
	                	rowObj.putOpt("arbRowItem", theItem);
	                    object = rowObj;
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                }
            }
        }
        if (object == null) {
            object = new JSONObject();
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // getItem turns the row index into the index of the row's first item.
        return getItem(position).optLong("id");
    }
    
    /**
     * Toggles the check state of a row and reports the full current selection. It returns false,
     * without notifying anyone, when the adapter is not checkable.
     */
    public boolean checkItem(int position, String text) {
    	if (!checkable) {
    		return false;
    	}
    	if (checkedItems.get(position) != null) {
    		checkedItems.remove(position);
    	} else {
    		checkedItems.put(position, text);
    	}
    	JSONArray jsonArray = new JSONArray();
    	StringBuilder builder = new StringBuilder("[");
    	// SparseArray keeps its keys sorted, so the reported texts follow ascending row position
    	// rather than the order in which rows were checked.
    	for (int i=0; i<checkedItems.size(); i++) {
	    	if (i != 0) {
	    		builder.append(", ");
	    	}
	    	int key = checkedItems.keyAt(i);
	    	String value = checkedItems.get(key);
	    	jsonArray.put(value);
	    	builder.append(value);
	    }
    	builder.append("]");
		MagicUtils.log("CHECKED", builder.toString());
    	// Observers always receive the whole selection as a JSON array of texts, not just the row
    	// that changed.
    	observable.changeWasMade(jsonArray);
		return true;
    }
    
    public boolean isItemChecked(int position) {
    	return checkedItems != null && checkedItems.get(position) != null;
    }
    
    /**
     * Uses the same parent and children walk as getItem and is true only when the position lands
     * on a child row. Parents and positions beyond the list give false.
     */
    private boolean hasSubItemAt(int position) {
        if (dataSubItems != null) {
            int i = 0;
            while (i < items.length()) {
                JSONObject originalItem = items.optJSONObject(i++);
                if (position == 0) {
                    return false;
                }
                position--;
                JSONArray subList = originalItem.optJSONArray(dataSubItems);
                int j = 0;
                while (subList != null && j < subList.length()) {
                    if (position == 0) {
                        return true;
                    }
                    position--;
                    j++;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("incomplete-switch")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is chosen before deciding on reuse, because a recycled cell is kept only if
        // it was built from the same layout.
        JSONObject settings = findCellSettings(defaultCellName, footerCellName, subItemsCellName, position);
        
        MagicUtils.log(CELL_TAG,"***  vrstica: "+position+" cellName: "+settings.optString("name")+"  ***");
        
        View theConvertView = null;
        if (convertView == null) {
        	MagicUtils.log(CELL_TAG, "position: "+position+" - convertView je NULL");
        } else if (!(convertView instanceof MagicListCell)) {
        	MagicUtils.log(CELL_TAG, "position: "+position+" - convertView ni MagicListCell");
        } else {
        	MagicListCell cell = (MagicListCell)convertView;
        	String currentCellName = getCellName(cell);
        	String newCellName = settings.optString("name"); 
        	MagicUtils.log(CELL_TAG, "position: "+position+" - currentCellName: "+currentCellName);
        	if (currentCellName.contentEquals(newCellName)) {
        		theConvertView = convertView;
        	} else {
        		MagicUtils.log(CELL_TAG, "position: "+position+" newCellName: "+newCellName);
        	}
        }
        
        // Even a matching layout is rebuilt when the row's background type differs, for example
        // when a former middle row now has to be the last row.
        int requestedCellBackgroundType = getBackgroundType(position);
        int currentCellBackgroundType = getCellBackgroundType(theConvertView);
        if (requestedCellBackgroundType != currentCellBackgroundType) {
        	MagicUtils.log(CELL_TAG, "position: "+position+" - ozadje se razlikuje ("+currentCellBackgroundType+", "+requestedCellBackgroundType+")");
        	theConvertView = null;
        }
        
        boolean shouldCreateCell = theConvertView == null;
        if (shouldCreateCell) {
        	MagicUtils.log(CELL_TAG, "position: "+position+" - nova celica");
        }
        
        MagicListCell convertViewToUse = (!shouldCreateCell) ? (MagicListCell)theConvertView : new MagicListCell(context);
        
        if (shouldCreateCell) {
        	MagicTimeTracking.getInstance().addTimeStamp(CELL_TAG);
        	
        	convertViewToUse.measureTag = CELL_TAG;
        	convertViewToUse.isStrechable = true;
        	convertViewToUse.setCellPadding(settings, padding);
            // The context must implement Observer and TextView.OnEditorActionListener, otherwise
            // these casts throw ClassCastException. Elements are built only for new cells, while
            // reused cells just receive new data below.
            convertViewToUse.showElements(settings, clickListener, null, (Observer)context, 0, padding, null, (TextView.OnEditorActionListener)context);
            
            MagicTimeTracking.getInstance().addTimeStamp(CELL_TAG, true);
        }
        
        JSONObject fetchedJson = null;
        if (context instanceof MagicActivity) {
        	fetchedJson = ((MagicActivity)context).getFetchedJson();
        }
        
        // When the context is a MagicActivity, the row data is merged with the activity's result
        // fields. If the merge throws, the row data alone is used.
        JSONObject panelJson = getItem(position);
        if (context instanceof MagicActivity) {
        	JSONObject resultFields = ((MagicActivity)context).getResultFieldsJson();
        	try {
				panelJson = JSONUtils.mergeJsonObjects(resultFields, panelJson);
			} catch (JSONException e) { }
        }
        
        convertViewToUse.resetElementsPositions();
        convertViewToUse.updateElements(panelJson, isItemChecked(position), fetchedJson);
        convertViewToUse.adapterReference = adapterReference;
        convertViewToUse.rowNumber = position;
        
        loadBackgroundImages(settings);
        
        // The pressed image sits in the slot right after the normal one. For example, a last row
        // uses slot 6 and slot 7, or slots 4 and 5 if slot 6 is empty.
        convertViewToUse.normalDrawable = cellBackgroundDrawables[getBackgroundIndex(requestedCellBackgroundType)];
        convertViewToUse.pressedDrawable = cellBackgroundDrawables[getBackgroundIndex(requestedCellBackgroundType)+1];
        
        convertViewToUse.setBackgroundImage(convertViewToUse.normalDrawable);
        
        // A background color is applied only when no image exists for this row type.
        if (convertViewToUse.normalDrawable == null) {
        	String bgColor = settings.optString("backgroundColor");
        	if (!TextUtils.isEmpty(bgColor)) {
        		convertViewToUse.setBackgroundColor(bgColor);
        	}
        }
        
        String dataField = settings.optString("dataField");
        // A state is looked up only when the layout names a "dataField". Its value in the
        // activity's fetched JSON selects the cell state, and otherwise the row has CELL_NO_STATE.
        int stateIndex = MagicAction.CELL_NO_STATE;
        if (context instanceof MagicActivity && !dataField.contentEquals("")) {
        	String stateData = JSONUtils.getValueForField(((MagicActivity)context).getFetchedJson(), dataField);
        	stateIndex = convertViewToUse.getStateIndex(stateData);
        }
        
        // MagicAction reads CELL_ROW, CELL_DATA, CELL_SETTINGS and CELL_STATE_INDEX from this tag
        // when building a cell action. getCellName and getCellBackgroundType read it back when the
        // cell is recycled.
        JSONObject tagValue = new JSONObject();
        try {
			tagValue.put("CELL_ROW", position);
			tagValue.put("CELL_SETTINGS", settings);
			tagValue.put("CELL_DATA", panelJson);
			tagValue.put("CELL_BACKGROUND_TYPE", requestedCellBackgroundType);
			tagValue.put("CELL_STATE_INDEX", stateIndex);
		} catch (JSONException e) { }
        convertViewToUse.setTag(tagValue);
        return convertViewToUse;
    }
    
    /**
     * Gives the layout name stored in a cell's tag, or an empty string when the cell has no tag,
     * so an untagged cell never matches a named layout.
     */
    private String getCellName(MagicListCell cell) {
    	String name = "";
    	if (cell != null) {
    		JSONObject settings = null;
    		Object cellTag = cell.getTag();
    		if (cellTag instanceof JSONObject) {
    			JSONObject cellTagJson = (JSONObject)cellTag;
    			settings = cellTagJson.optJSONObject("CELL_SETTINGS");
    		}
    		if (settings != null) {
    			name = settings.optString("name");
    		}
    	}
    	return name;
    }
    
    /**
     * Later rules override earlier ones: the default name, then the item's own "cellName", then
     * the sub-item layout for child rows, then the footer layout, and finally the empty-list
     * layout.
     */
    private JSONObject findCellSettings(String defaultName, String footerCellName, String subItemsCellName, int position) {
        String cellName = getCellNameAt(position);
        if (!cellName.matches("")) {
            defaultName = cellName;
        }
        if (subItemsCellName != null && hasSubItemAt(position)) {
            defaultName = subItemsCellName;
        }
        // The footer check covers the final row of getCount, and it also refreshes showEmptyCell
        // before that flag is read below.
        if (footerCellName != null && position >= getCount() - 1) {
            defaultName = footerCellName;
        }
        if (showEmptyCell) {
            defaultName = emptyCellName;
        }
        // The first entry of "listCells" serves as the fallback. It is returned when no name is
        // wanted or when no entry's "name" matches.
        JSONObject cellSettings = null;
        int i = 0;
        while (i < cells.length()) {
            if (i == 0) {
                cellSettings = cells.optJSONObject(i);
            }
            if (defaultName == null) {
                break;
            }
            if (cells.optJSONObject(i).optString("name").contentEquals(defaultName)) {
                cellSettings = cells.optJSONObject(i);
                break;
            }
            i++;
        }
        // An empty "listCells" array leaves nothing to return, so an empty settings object is used
        // instead.
        if (cellSettings == null) {
            cellSettings = new JSONObject();
        }
        return cellSettings;
    }
    
    private String getCellNameAt(int position) {
        JSONObject item = getItem(position);
        if (item != null) {
            return item.optString("cellName");
        }
        return "";
    }
    
    private int getCellBackgroundType(View convertView) {
    	Object tagValue = null;
    	if (convertView != null) {
    		tagValue = convertView.getTag();
    	}
    	if (tagValue != null && tagValue instanceof JSONObject) {
    		JSONObject tag = (JSONObject)tagValue;
    		return tag.optInt("CELL_BACKGROUND_TYPE", TYPE_NONE);
    	}
    	return TYPE_NONE;
    }
    
    /**
     * The type depends on the row's place among all rows, footer included. With 3 rows, rows 0, 1
     * and 2 are first, middle and last, and a lone row is single.
     */
    private int getBackgroundType(int position) {
    	if (position == 0) {
    		return (position == getCount() - 1) ? TYPE_SINGLE: TYPE_FIRST;
    	} else {
    		return (position == getCount() - 1) ? TYPE_LAST : TYPE_MIDDLE;
    	}
    }
    
    /**
     * Fills only empty slots, using the file names under "cellBackground" of the first layout that
     * has one.
     */
    private void loadBackgroundImages(JSONObject settings) {
    	if (backgroundLoaded) return;
    	
    	JSONObject backgroundJson = settings.optJSONObject("cellBackground");
        if (backgroundJson == null) return;
        
        for (int i=0; i<cellBackgroundDrawables.length; i++) {
        	String key = cellBackgroundKeys[i];
        	String fileName = backgroundJson.optString(key);
        	if (cellBackgroundDrawables[i] == null) {
        		cellBackgroundDrawables[i] = ImageUtils.loadImageFromAssets(context.getApplicationContext(), fileName);
        	}
        }
        
        backgroundLoaded = true;
    }
    
    /**
     * Maps a background type to its normal-image slot: 0 for single, 2 for first, 4 for middle, 6
     * for last. An unknown type maps to slot 0.
     */
    private int getBackgroundIndex(int type) {
    	int index = 0;
    	switch (type) {
	    	case TYPE_SINGLE: {
	    		index = 0;
	    	} break;
	    	case TYPE_FIRST: {
	    		index = 2;
	    	} break;
	    	case TYPE_MIDDLE: {
	    		index = 4;
	    	} break;
	    	case TYPE_LAST: {
	    		index = 6;
	    	} break;
    	}
    	// if the image for this type is missing, fall back to the middle cell image
    	return cellBackgroundDrawables[index] != null ? index : 4;
    }
}
