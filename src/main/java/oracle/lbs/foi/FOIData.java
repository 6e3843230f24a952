/*
 * Holds the display and attribute values of one feature of interest as plain fields set and read
 * through paired accessors, with logic in only two places. X and Y arrive as doubles but are
 * stored as text formatted by foiUtil.formatNumber, and the image offset is narrowed to a byte
 * when set. Fields that start null stay null until their setter runs, while most string fields
 * start empty, so callers must expect either depending on the field.
 */
package oracle.lbs.foi;

import oracle.sdovis.StyledFeature;

public class FOIData {

	private int foiGtype = 0;
    /**
     * Null until setFoiX or setFoiY runs, so getFoiX and getFoiY return null for a feature whose
     * point was never set.
     */
    private String foiX = null;
    private String foiY = null;
    private String foiId = "";
    private String imgURL = "";
    private String foiName = "";
    private String foiURL = "";
    private String foiDesc = "";
    private String foiAttrs = "";
    private String foiAttrNames = "";
    private String foiHtmlMapStr = "";
    private String foiGeomStr = null;
	/**
	 * Defaults to 255; setFoiOpacity stores any int without a range check.
	 */
	private int foiOpacity = 255;
    private int width = 0;
    private int height = 0;
    private String foiContexts = null;
    private String subComponentId = null;
    private boolean hasLabelPoint = false;
    /**
     * Null until setLabelOffset runs; it then holds dx at index 0 and dy at index 1.
     */
    private int[] labelOffset = null; // label offset from the FOI point
    
    private StyledFeature sf = null;
    private String labelStyle = null;
    
    private int realWidth = 0;    // real image width
    private int realHeight = 0;    // real image height   
    // for display highlighted foi
    private int hiliteWidth = 0;
    private int hiliteHeight = 0;
    
    /**
     * Stored as a byte, so only values from -128 to 127 survive setImgOffset unchanged.
     */
    private byte imgOffset = 0;
    private String nsdpMetadata = "";
    
    private double[] geomBBox = null; // bounding box for geometry FOIs

	public void setFoiGtype(int foiGtype)
    {
        this.foiGtype = foiGtype;
    }

	public int getFoiGtype()
    {
        return this.foiGtype;
    }

	/**
	 * The double is converted to text here, so later reads return the formatted string, not the
	 * original number.
	 */
	public void setFoiX(double foiX)
    {
        this.foiX = foiUtil.formatNumber(foiX);
    }

	public String getFoiX()
    {
        return this.foiX;
    }

	public void setFoiY(double foiY)
    {
        this.foiY = foiUtil.formatNumber(foiY);
    }

	public String getFoiY()
    {
        return this.foiY;
    }

	public void setFoiId(String foiId)
    {
        this.foiId = foiId;
    }

	public String getFoiId()
    {
        return this.foiId;
    }

	public void setSubComponentId(String subId)
    {
        this.subComponentId = subId;
    }

	public String getSubComponentId()
    {
        return this.subComponentId;
    }

	public void setImgURL(String iurl)
    {
        this.imgURL = iurl;
    }

	/**
	 * Pairs with setImgURL despite the different capitalisation of its name.
	 */
	public String getImgUrl()
    {
        return this.imgURL;
    }

	public void setFoiName(String fName)
    {
        this.foiName = fName;
    }

	public String getFoiName()
    {
        return this.foiName;
    }

	public void setFoiURL(String fURL)
    {
        this.foiURL = fURL;
    }

	public String getFoiURL()
    {
        return this.foiURL;
    }

	public void setFoiDesc(String desc)
    {
        this.foiDesc = desc;
    }

	public String getFoiDesc()
    {
        return this.foiDesc;
    }

	public void setFoiAttrs(String attrs)
    {
        this.foiAttrs = attrs;
    }

	public String getFoiAttrs()
    {
        return this.foiAttrs;
    }

	public void setFoiAttrNames(String attrNames)
    {
        this.foiAttrNames = attrNames;
    }

	public String getFoiAttrNames()
    {
        return this.foiAttrNames;
    }

	public void setFoiHtmlMap(String foiMap)
    {
        this.foiHtmlMapStr = foiMap;
    }

	public String getFoiHtmlMap()
    {
        return this.foiHtmlMapStr;
    }

	public void setFoiOpacity(int foiOpacity)
    {
        this.foiOpacity = foiOpacity;
    }

	public int getFoiOpacity()
    {
        return this.foiOpacity;
    }

    public void setWidth(int w)
    {
        this.width = w;
    }
    
    public void setHeight(int h)
    {
        this.height = h;
    }

    public int getWidth()
    {
        return this.width;
    }
    
    public int getHeight()
    {
        return this.height;
    }
 
    public void setHiliteWidth(int hw)
    {
    	this.hiliteWidth = hw;
    }
    
    public int getHiliteWidth()
    {
    	return (this.hiliteWidth);
    }
    
    public void setHiliteHeight(int hh)
    {
    	this.hiliteHeight = hh;
    }
    
    public int getHiliteHeight()
    {
    	return (this.hiliteHeight);
    }
 
    public void setRealWidth(int rw)
    {
    	this.realWidth = rw;
    }
    
    public void setRealHeight(int rh)
    {
    	this.realHeight = rh;
    }
    
    public int getRealWidth()
    {
    	return (this.realWidth);
    }
    
    public int getRealHeight()
    {
    	return (this.realHeight);
    }
 
    public String getGeometryString()
    {
        return this.foiGeomStr;
    }
    
    public void setGeometryString(String geomStr)
    {
        this.foiGeomStr = geomStr; 
    }
 
    public void setNsdpMetadata(String nsdpMetadata)
    {
    	this.nsdpMetadata = nsdpMetadata; 
    } 
    
    public String getNsdpMetadata()
    {
    	return(this.nsdpMetadata);
    }
    
    public void setFoiContexts(String foiContexts)
    {
    	this.foiContexts = foiContexts;
    }
    
    public String getFoiContexts()
    {
    	return(this.foiContexts);
    }
        
    public void setHasLabelPoint(boolean hasLP)
    {
    	this.hasLabelPoint = hasLP;
    }
    
    /**
     * This flag is separate from labelOffset: setting an offset does not set it, and it stays
     * false until setHasLabelPoint(true).
     */
    public boolean hasLabelPoint()
    {
    	return(this.hasLabelPoint);
    }
 
    /**
     * A new array is made on each call instead of writing into the old one, so an array returned
     * earlier by getLabelOffset keeps its previous values.
     */
    public void setLabelOffset(int dx, int dy)
    {
    	this.labelOffset = new int[2];
    	this.labelOffset[0] = dx;
    	this.labelOffset[1] = dy;
    }
    
    /**
     * Returns the stored array itself, so writing into it changes this feature's offset; it is
     * null if no offset was set.
     */
    public int[] getLabelOffset()
    {
    	return(this.labelOffset);
    }
 
    public void setStyledFeature(StyledFeature sf)
    {
    	this.sf = sf;
    }
    
    public StyledFeature getStyledFeature()
    {
    	return(this.sf);
    }
 
    public void setLabelStyle(String labelStyle)
    {
    	this.labelStyle = labelStyle;
    }
    
    public String getLabelStyle()
    {
    	return(this.labelStyle);
    }
  
    public void setImgOffset(int imgOffset)
    {
    	// The cast keeps the low 8 bits: 100 stays 100, 200 becomes -56 and 256 becomes 0.
    	this.imgOffset = (byte)imgOffset;
    }
    
    public int getImgOffset()
    {
    	// The byte is sign-extended when widened to int, so an offset set as 200 reads back as
    	// -56.
    	return(this.imgOffset);
    }
    
    public double[] getGeomBBox()
    {
    	return geomBBox;
    }
    
    public void setGeomBBox(double[] bbox)
    {
    	// Stores the caller's array reference as given, so later changes to that array show
    	// through getGeomBBox.
    	this.geomBBox = bbox;
    }
 
}
