package jp.co.weltalin.android.ycommonwidget.common;

import java.util.ArrayList;

/**
 * YParsedData
 * This is a datastructure that after you've parsed the various XML .
 * @hide 
 */ 
public class YParsedData {
    
    /**
     * Three parallel lists where one index is one entry. set always appends to all three, so they
     * stay the same length. Duplicate names are kept, and lookup by name returns the first.
     */
    private ArrayList<String> _name = new ArrayList<String>();
    private ArrayList<String> _value = new ArrayList<String>();
    private ArrayList<YParsedData> _child = new ArrayList<YParsedData>();

    /**
     * Stores data in the parsed xml node.
     * @param aName name
     * @param aValue value
     * @param aParsedData child node
     */
    public void set(String aName, String aValue, YParsedData aParsedData) {
        _name.add(aName);
        _value.add(aValue);
        _child.add(aParsedData);
    }
    
    /** 
     * returns element name corresponding received argument
     * @param num
     * @return
     */
    public String getName(int num) {
        String str = null;
        // An out-of-range index returns null instead of throwing.
        if (num >= 0 && _name.size() > num) {
            str = _name.get(num);
        }
        return str;
    }
    
    /** 
     * returns element value corresponding received argument index number
     * @param num
     * @return
     */
    public String getValue(int num) {
        String str = null;
        if (num >= 0 && _name.size() > num) {
            str = _value.get(num);
        }
        return str;
    }

    /** 
     * returns element value corresponding received argument
     * @param aKey
     * @return
     */
    public String getValue(String aKey) {
        String str = null;
        int length = _name.size();
        int i;
        for (i = 0; i<length;i++) {
            if (_name.get(i).equals(aKey)) {
                break;
            }
        }
        // The loop leaves i equal to length when no name matched, so this test separates a hit
        // from a miss.
        if (length > i) {
            str = _value.get(i);
        }
        return str;
    }
    
    /** 
     * returns parsedData object corresponding received argument index number
     * @param num
     * @return
     */
    public YParsedData getChild(int num) {
        YParsedData obj =null;
        if (num >= 0 && _name.size() > num) {
            obj = _child.get(num);
        }
        return obj;
    }

    /** 
     * returns parsedData object corresponding received argument
     * @param aKey
     * @return
     */
    public YParsedData getChild(String aKey) {
        YParsedData obj =null;
        int length = _name.size();
        int i;
        for (i=0; i<length;i++) {
            if (_name.get(i).equals(aKey)) {
                break;
            }
        }
        // Same hit or miss test as getValue(String). A missing name returns null.
        if (length > i) {
            obj = _child.get(i);
        }
        return obj;
    }
    
    /**
     * returns size of data
     * @return
     */
    public int size() {
        return _name.size();
    }
}
