package jp.co.weltalin.android.ycommonwidget.common;

import java.io.InputStream;

/**
 * YOLPApiParser
 * 
 * reverse geocoding of Yahoo! APIs search results obtained and parse it with XML.
 *   <code><pre>
 *   
 *   // set result xml data and get YOLPApiData
 *   YOLPApiData results = YOLPApiParser.parse(XML_DATA)
 *   
 *     for (YOLPApiItemData data : results) {
 *         // data.mAddress = Address
 *         // data.mLat     = Latitude
 *         // data.mLon     = Longitude
 *     }
 *     </pre></code>
 */
public class YOLPApiParser {

    /**
     * This function parses reverse geocoding by using the YParsedData.
     * @param aInput
     *            InputStream Xml data.
     * @return result Search results.
     * @throws Exception
     */
    public static YOLPApiData parse(InputStream aInput) throws Exception {
    	// The stream helper joins lines with no separator and returns null on a read failure. That
    	// null ends in the parse error below.
    	String strXml = YStreamUtil.inputStreemToString(aInput);
    	return parse(strXml);
    }

    /**
     * This function parses reverse geocoding by using the YParsedData.
     * @param aInput
     *            byte array Xml data.
     * @return result Search results.
     * @throws Exception
     */
    public static YOLPApiData parse(byte[] aInput) throws Exception {
    	// Bytes are decoded as UTF-8 whatever encoding the document declares.
    	String strXml = new String(aInput, "UTF-8");
    	return parse(strXml);
    }

    /**
     * This function parses reverse geocoding by using the YParsedData.
     * 
     * @param aXml
     *            String Xml data.
     * @return result Search results.
     * @throws Exception
     */
    public static YOLPApiData parse(String aXml) throws Exception {
        YOLPApiData result = new YOLPApiData();
        YXmlParser parser = new YXmlParser(aXml);
        
        // A null string stops here as a parse error.
        if (parser == null || aXml == null)  {
            throw new Exception("XML Parse Error");
        }

        // Total size
        YParsedData data = parser.get("/YDF/ResultInfo/Total");
        if (data != null) {
            // A non-recursive get stores leaf text under its tag name, so Total is looked up by
            // name. Non-numeric text throws NumberFormatException out of parse.
            String strTotal = data.getValue("Total");
            if (strTotal != null) {
                result.total = Integer.parseInt(strTotal);
            }
        }

        int total = result.total;
        YParsedData list = null;
        try {
            // Collection continues through sibling Feature elements, so each entry of the
            // recursive result is one Feature subtree.
            list = parser.get("/YDF/Feature", true);
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (list != null) {
        	int size = list.size();
            for (int i=0; i<size; i++) {
                // An item is added even when the feature or its fields are missing, so the result
                // can hold entries with null fields.
                YOLPApiItemData itemData = new YOLPApiItemData();
                YParsedData feature = list.getChild(i);
                
                if(feature != null) {
                    YParsedData property = feature.getChild("Property");
                    if (property != null) {
                        itemData.mAddress = property.getValue("Address");
                    }
                
                    YParsedData geometry = feature.getChild("Geometry");
                    if (geometry != null) {
                        // Coordinates are "lon,lat", longitude first. Any other count of parts
                        // leaves both fields null.
                        String latLon[] = geometry.getValue("Coordinates").split(",");
                        if (latLon.length == 2) {
                            itemData.mLon = latLon[0];
                            itemData.mLat = latLon[1];
                        }
                    }
                }
                result.add(itemData);
            }
        }
        
        return result;
    }

}
