/*
 * Finds the element named by a slash-separated path in an XML document and returns its contents as
 * a YParsedData tree. exec walks start tags with the pull parser, descending one path step at a
 * time through nextTag and nextDepth. It then hands the parser, positioned on the target start
 * tag, to createResponseValues, which reads tag names and trimmed text. A String source becomes a
 * fresh stream on each get, so one parser can answer several paths.
 */
package jp.co.weltalin.android.ycommonwidget.common;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * YXmlParser
 * This is for getting the xml You can easily get the specified data.
 */ 
public class YXmlParser {
    
    /**
     * Stream source; replaced by a stream over _baseXml whenever that string is set.
     */
    private InputStream _xml = null;
    private XmlPullParser _parser = null;
    private String _baseXml = null;
    
    /**
     * constructor
     * @param xml input
     */
    public YXmlParser(InputStream xml) {
        _xml = xml;
        _parser = Xml.newPullParser();
    }
    
    /**
     * constructor
     * @param xml String
     */
    public YXmlParser(String xml) {
        _baseXml = xml;
        _parser = Xml.newPullParser();
    }
    
    /*
     * set xml string
     * @param xml String
     */
    public void setXml(String xml) {
        _baseXml = xml;
    }
    
    /**
     * set xml stream
     * @param xml xml
     */
    public void setXml(InputStream xml) {
        _xml = xml;
    }
    
    /**
     * Xml data get by specifying the XPath.
     * @param aPath XPath String
     * @return YParsedData
     */
    public YParsedData get( String aPath) {
        return exec(aPath, false);
    }
    
    /**
     * Xml data get by specifying the XPath.
     * @param aPath XPath String
     * @param  aRecursive is get children data recursive.
     * @return YParsedData
     */
    public YParsedData get( String aPath, boolean aRecursive) {
        return exec(aPath, aRecursive);
    }
    
    private YParsedData exec(String aPath, boolean aRecursive) {
        YParsedData results = null;
        int deepest = 0;
        int eventType = 0;
        // Depth of the innermost open tag that matched its path step.
        int matched = 0;
        
        // Rebuilding the stream here lets repeated get calls start from the document's beginning.
        if(_baseXml != null) {
            _xml = string2InputStream(_baseXml);    
        }
        // The leading slash gives an empty first entry that lines up with parser depth:
        // "/YDF/ResultInfo/Total" splits to ["", "YDF", "ResultInfo", "Total"], so the root YDF is
        // compared at depth 1 and deepest is 3.
        String paths[] = aPath.split("/");
        deepest = paths.length-1;
        
        try {
            _parser.setInput(_xml, "UTF-8");
            eventType = _parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    eventType = nextTag();
                    continue;
                }
                int depth = _parser.getDepth();
                String tagName = _parser.getName();

                // The depth limit keeps paths[depth] in range. A tag counts only below matched
                // ancestors. A match above the target descends, and a mismatch moves to the next
                // start tag.
                if (depth <= matched + 1 && depth <= deepest && tagName !=null && tagName.equals(paths[depth])) {
                    matched = depth;
                    if (depth != deepest) {
                        eventType = nextDepth(depth, deepest);
                        continue;
                    }
                    
                    // The parser now sits on the target start tag; only the first match is
                    // returned.
                    results = createResponseValues(paths, deepest, aRecursive);
                    break;
                    
                } else {
                    // A start tag at this depth closes any earlier match at the same depth.
                    matched = Math.min(matched, depth - 1);
                    eventType = nextTag();
                }
            }
            
        } catch (XmlPullParserException xe) {
            xe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (IllegalStateException se) {
            se.printStackTrace();
        }
        
        if(results == null)
            results = new YParsedData();
        
        return results;
    }

    /**
     * Stores each non-blank trimmed text under the name of the last start tag seen. Reading goes
     * on past the target's end tag, so later elements at the same or greater depth are included.
     * It stops at the first start tag shallower than baseDepth, or at end of document. Without
     * recursion, deeper elements are flattened into this level.
     */
    private YParsedData createResponseValues(String names[], int baseDepth, boolean aRecursive) throws XmlPullParserException, IOException {
        String lastTagName = null;
        String xmlValue = null;
        boolean tagFlag = false;
        int eventType = _parser.getEventType();
        int targetDepth = baseDepth;
        int depth = targetDepth;
        int previousDepth = depth;
        
        YParsedData values = new YParsedData();
        
        while((baseDepth <= depth || tagFlag == false) && eventType != XmlPullParser.END_DOCUMENT) {
            
            // A shallower start tag ends this level; the parser is left on it without advancing,
            // so the caller, possibly an outer recursive call, resumes on that tag.
            if (baseDepth > depth && eventType == XmlPullParser.START_TAG) {
                tagFlag = true;
                previousDepth = depth;
                eventType = _parser.getEventType();
                depth = _parser.getDepth();
                continue;
                
            } else if (eventType == XmlPullParser.START_TAG) {
                tagFlag = false;
            }
            
            // Recursive case: the entry takes the enclosing tag's name with a null value and the
            // nested YParsedData as its child. For /YDF/Feature, the children of a Feature's
            // Geometry end up under the entry named "Geometry".
            if (depth > previousDepth && aRecursive == true) {
                values.set(lastTagName, null, createResponseValues(names, depth, aRecursive));
                previousDepth = depth;
                eventType = _parser.getEventType();
                depth = _parser.getDepth();
                continue;
            }
            
            if (eventType == XmlPullParser.START_TAG) {
                lastTagName = _parser.getName();
            }
            if (eventType == XmlPullParser.TEXT) {
                xmlValue = _parser.getText();
                xmlValue = xmlValue.trim();
                if (!(xmlValue.equals(""))) {
                    values.set(lastTagName, xmlValue, null);
                    _parser.next();
                    previousDepth = depth;
                    
                    eventType = _parser.getEventType();
                    depth = _parser.getDepth();
                } else {
                    // Blank text leaves previousDepth unchanged, so the step from a parent's
                    // whitespace to its first child still counts as going deeper.
                    _parser.next();
                    
                    eventType = _parser.getEventType();
                    depth = _parser.getDepth();
                }
            } else {
                _parser.next();
                
                eventType = _parser.getEventType();
                previousDepth = depth;
                depth = _parser.getDepth();
            }
        }
        
        return values;
    }

    /**
     * Advances to the next event one level below aDepth, normally the first child start tag of the
     * just-matched element, and returns its type, or END_DOCUMENT if there is none.
     */
    private int nextDepth(int aDepth, int aDeepest) throws XmlPullParserException, IOException {
        int targetDepth = aDepth + 1;

        _parser.next();
        
        int eventType = _parser.getEventType();
        int depth = _parser.getDepth();
        
        while (eventType != XmlPullParser.END_DOCUMENT && (depth != targetDepth)) {
            _parser.next();
            eventType = _parser.getEventType();
            depth = _parser.getDepth();
        }
        
        return eventType;
    }
    
    /**
     * Skips text, end tags and other events up to the next start tag, or END_DOCUMENT.
     */
    private int nextTag() throws XmlPullParserException , IOException {
        _parser.next();
        int eventType = _parser.getEventType();
        
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.START_TAG) {
            _parser.next();
            eventType = _parser.getEventType();
        }
        
        return eventType;
    }
    
    /**
     * Encodes as UTF-8 to match the encoding passed to setInput; returns null if encoding fails.
     */
    private InputStream string2InputStream(String _str) {
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(_str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
        
        return inputStream;
    }
}
