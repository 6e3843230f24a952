/*
 * Holds the default message table for the Oracle Maps client as a ListResourceBundle: rows pairing
 * a key with English text. Error rows use MAPVIEWER-055xx codes, and the remaining rows are tool
 * tips, unit abbreviations and drawing-tool labels. MessagesBundle loads this base name through
 * ResourceBundle.getBundle and reads the static contents array directly to decide which keys to
 * emit. The class is also its fallback when no bundle can be loaded. Because it is the base bundle
 * for its name, keys that a locale-specific bundle lacks resolve through the parent chain to the
 * text here.
 */
package oracle.lbs.mapcache.messages;

import java.util.ListResourceBundle;

/**
 * Lookups such as getString never touch contents directly: ListResourceBundle builds its own key
 * map from getContents on the first lookup and answers every later call from that map.
 */
public class Messages extends ListResourceBundle
{
  /**
   * Returns the shared static array itself, so every instance and every caller see the same rows;
   * altering an element would change the table for everyone that reads it afterwards.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row must be exactly a key string followed by its text, and neither may be null or
   * ListResourceBundle fails while building its map. The row order here is the order in which
   * MessagesBundle writes the JavaScript lines. Adding a row makes it both a lookup key and a new
   * emitted message. Unit names appear twice under different keys, for example kilometers and km
   * both give "km", and both rows are emitted.
   */
  static final Object[][] contents =
  {
    { "MAPVIEWER-05500", "Oracle Maps client internal error." },
    { "MAPVIEWER-05501", "Map tile layer not found. Check map tile layer " +
                         "name and/or data source name." },
    { "MAPVIEWER-05502", "Cannot get map tile layer config information." },
    { "MAPVIEWER-05503", "FOI ID cannot be null." },
    { "MAPVIEWER-05504", "MapViewer server base URL is not defined." },
    { "MAPVIEWER-05505", "Wrong map center point specified. It should be " +
                         "an MVSdoGeometry point." },
    { "MAPVIEWER-05506", "Invalid zoom level." },
    { "MAPVIEWER-05507", "Map tile layer name cannot be null. " },
    { "MAPVIEWER-05508", "FOI Id is already used, please pick a new Id." },
    { "MAPVIEWER-05509", "Theme-based FOI layer name is used, " +
                         "please pick a new name." },
    { "MAPVIEWER-05510", "Cannot find theme-based FOI layer." },
    { "MAPVIEWER-05511", "Error occurred when sending request to " +
                         "MapViewer server." },
    { "MAPVIEWER-05512", "Not enough points have been drawn." },
    { "MAPVIEWER-05513", "Not a valid line or polygon type MVSdoGeometry." },
    { "MAPVIEWER-05514", "Must have a filtering geometry " +
                         "when in high-light only mode." },
    { "MAPVIEWER-05516", "Synchronized remote call is not supported when " +
                         "using Oracle Maps' non-AJAX remoting." },
    { "MAPVIEWER-05517", "Request string is too long for Oracle Maps' " +
                         "non-AJAX remoting." },
    { "MAPVIEWER-05518", "Map tile layer hasn't been successfully added." },
    { "MAPVIEWER-05519", "One or more parameter is missing or invalid." },
    { "MAPVIEWER-05520", "Geometry SRID is null." },
    { "MAPVIEWER-05521", "Call back function cannot be null when browser's " + 
                         "builtin XMLHttp/XMLHttpRequest is disabled." },
    { "MAPVIEWER-05522", "Client side coordinate system conversion " + 
                         "not supported." },
    { "MAPVIEWER-05523", "Cannot process response from MapViewer server." },
    { "MAPVIEWER-05524", "Theme feature highlighting is disabled for " +
                         "this theme." },
    { "MAPVIEWER-05525", "Theme has not been added to a MVMapView instance." },
    { "MAPVIEWER-05526", "Map has not been initialized. " +
                         "Please try again later." },
    { "MAPVIEWER-05527", "Wrong parameter data type. " },
    { "MAPVIEWER-05528", "Map tile layers have different zoom level definitions. "
                         + "Only the map tile layer added later will be "
                         + "added to the map." },
    { "marqueeZoomHint", "Click on the rectangle to zoom in!" },
    { "panNWInfoTip", "Pan NorthWest" },
    { "panNInfoTip", "Pan North" },
    { "panNEInfoTip", "Pan NorthEast" },
    { "panWInfoTip", "Pan West" },
    { "panEInfoTip", "Pan East" },
    { "panSWInfoTip", "Pan SouthWest" },
    { "panSInfoTip", "Pan South" },
    { "panSEInfoTip", "Pan SouthEast" },
    { "panCenterInfoTip", "Home" },
    { "sliderBarInfoTip", "Click to change zoom level" },
    { "sliderInfoTip", "Drag to change zoom level" },
    { "zoomInInfoTip", "Zoom in" },
    { "zoomOutInfoTip", "Zoom out" },
    { "scaleBarInfoTip", "Scale at the center of the map" },
    { "kilometers", "km" },
    { "miles", "mi" },
    { "meters", "m" },
    { "feet", "ft" },
    { "delete", "Delete"},
    { "addPoint", "Add Point"},
    { "finish", "Finish"},
    { "clear", "Clear"},
    { "totalDistance", "Total Distance:"},
    { "km", "km"},
    { "m", "m"},
    { "cm", "cm"},
    { "mi", "mi"},
    { "yd", "yd"},
    { "ft", "ft"},
    { "clearButton", "Clear Button"},
    { "redlineTool", "Redline Tool"},
    { "distanceTool", "Distance Tool"},
    { "circleTool", "Circle Tool"},
    { "retangleTool", "Retangle Tool"},
    { "marqueeZoomTool", "Marquee Zoom Tool"}
  };
}
