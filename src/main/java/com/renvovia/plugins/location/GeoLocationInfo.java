/*
 * Turns a flat JSON-like text into numeric coordinates and address strings, then exposes them
 * through getters, setters and a labelled toString. The string constructor strips every double
 * quote and closing brace, then looks up each key with SearchStr. Numeric keys are parsed with
 * Double.parseDouble, and string keys are stored as found. All parsing sits in one try block, so
 * the first failure leaves that field and every later one at its default.
 */
package com.renvovia.plugins.location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoLocationInfo
{
    private double d_latitude,d_longitude,d_altitude,d_accuracy,d_altitude_accuracy;
    private String s_street_number,s_street,s_premises,s_city,s_county,s_region,s_country,s_country_code,s_postal_code;

    /**
     * Leaves every string field null, whereas the parsing constructor starts them at "", so
     * toString prints "null" for an object built here until its setters are called.
     */
    public GeoLocationInfo()
    {    	
    }
    public GeoLocationInfo(String msg)
    {
        // The strings start as "" so they are non-null even when msg is null, empty or fails to
        // parse.
        s_street_number = "";
        s_street = "";
        s_premises = "";
        s_city = "";
        s_county = "";
        s_region = "";
        s_country = "";
        s_country_code = "";
        s_postal_code = "";
        
        if(msg == null)
    		return;
    	// An empty string is treated like null: no lookup runs and the numbers stay 0.0.
    	if(msg.equals(""))
    		return;
        
        try
        {
        	// Example: {"latitude":30.5,"city":"X"} becomes {latitude:30.5,city:X. From that text,
        	// latitude gives "30.5" and city gives "X", the last value running to the end.
        	String strbuf = msg.replaceAll("\"", "");
        	strbuf = strbuf.replaceAll("\\}", "");
        	
        	String str = SearchStr("latitude", strbuf);
        	if (!str.equals(""))
        		d_latitude = Double.parseDouble(str);
        	
        	str = SearchStr("longitude", strbuf);
        	if (!str.equals(""))
        		d_longitude = Double.parseDouble(str);

        	// The colon in SearchStr's pattern keeps "altitude" from matching "altitude_accuracy";
        	// it likewise keeps "street" and "country" below from matching "street_number" and
        	// "country_code".
        	str = SearchStr("altitude", strbuf);
        	if (!str.equals(""))
        		d_altitude = Double.parseDouble(str);
        	
        	str = SearchStr("accuracy", strbuf);
        	if (!str.equals(""))
        		d_accuracy = Double.parseDouble(str);

        	str = SearchStr("altitude_accuracy", strbuf);
        	if (!str.equals(""))
        		d_altitude_accuracy = Double.parseDouble(str);
        	
        	s_street_number = SearchStr("street_number", strbuf);
        	s_street = SearchStr("street", strbuf);
        	s_premises = SearchStr("premises", strbuf);
        	s_city = SearchStr("city", strbuf);
        	s_county = SearchStr("county", strbuf);
        	s_region = SearchStr("region", strbuf);
        	s_country = SearchStr("country", strbuf);
        	s_country_code = SearchStr("country_code", strbuf);
        	s_postal_code = SearchStr("postal_code", strbuf);
        }
        catch(Exception ex)
        {
        	// Errors are only printed; the object is still built with whatever was parsed before
        	// the failure.
        	System.out.println(ex.toString());
        }
    }
    /**
     * Returns the text between the ':' after the whole key strquery (not a part of a longer key)
     * and the next ',' or end of text; "" when absent. In "a:1,b:2", "b" gives "2". Spaces and an
     * opening brace are kept.
     */
    public String SearchStr(String strquery,String strbuf)
    {
    	String retstr = "";
    	// Only the first match is used, and a value is cut at its first comma, so a value that
    	// contains a comma is truncated.
    	Matcher key = Pattern.compile("(^|[{,\\s])" + Pattern.quote(strquery) + "\\s*:").matcher(strbuf);
    	if (key.find())
    	{
    		int ipos = key.end();
    		int ipos1 = strbuf.indexOf(",", ipos);
    		// 最后一个字段后面没有逗号
    		if (ipos1 == -1)
    			ipos1 = strbuf.length();
    		retstr = strbuf.substring(ipos, ipos1);
    	}
    	return retstr;
    }
    public void setLatitude(double d_latitude)
    {
        this.d_latitude = d_latitude;
    }
    public double getLatitude()
    {
        return this.d_latitude;
    }
    public void setLongitude(double d_longitude)
    {
        this.d_longitude = d_longitude;
    }
    public double getLongitude()
    {
        return this.d_longitude;
    }
    public void setAltitude(double d_altitude)
    {
        this.d_altitude = d_altitude;
    }
    public double getAltitude()
    {
        return this.d_altitude;
    }
    public void setAccuracy(double d_accuracy)
    {
        this.d_accuracy = d_accuracy;
    }
    public double getAccuracy()
    {
        return this.d_accuracy;
    }
    public void setAltitude_accuracy(double d_altitude_accuracy)
    {
        this.d_altitude_accuracy = d_altitude_accuracy;
    }
    public double getAltitude_accuracy()
    {
        return this.d_altitude_accuracy;
    }

    public void setStreet_number(String s_street_number)
    {
        this.s_street_number = s_street_number;
    }
    public String getStreet_number()
    {
        return this.s_street_number;
    }

    public void setStreet(String s_street)
    {
        this.s_street = s_street;
    }
    public String getStreet()
    {
        return this.s_street;
    }

    public void setPremises(String s_premises)
    {
        this.s_premises = s_premises;
    }
    public String getPremises()
    {
        return this.s_premises;
    }

    public void setCity(String s_city)
    {
        this.s_city = s_city;
    }
    public String getCity()
    {
        return this.s_city;
    }

    public void setCounty(String s_county)
    {
        this.s_county = s_county;
    }
    public String getCounty()
    {
        return this.s_county;
    }
    
    public void setRegion(String s_region)
    {
        this.s_region = s_region;
    }
    public String getRegion()
    {
        return this.s_region;
    }

    public void setCountry(String s_country)
    {
        this.s_country = s_country;
    }
    public String getCountry()
    {
        return this.s_country;
    }

    public void setCountry_code(String s_country_code)
    {
        this.s_country_code = s_country_code;
    }
    public String getCountry_code()
    {
        return this.s_country_code;
    }

    public void setPostal_code(String s_postal_code)
    {
        this.s_postal_code = s_postal_code;
    }
    public String getPostal_code()
    {
        return this.s_postal_code;
    }

    /**
     * Lists longitude before latitude, with Chinese labels, and prints the stored values as they
     * are.
     */
    public String toString()
    {
        String str;
        str = "经度["+this.d_longitude+
        "] 纬度["+this.d_latitude+
        "] 高度["+this.d_altitude+
        "] 精确性["+this.d_accuracy+
        "] 高度精确性["+this.d_altitude_accuracy+
        "] 国家["+this.s_country+
        "] 国家代码["+this.s_country_code+
        "] 省["+this.s_region+
        "] 城市["+this.s_city+
        "] 县["+this.s_county+
        "] 街道名称["+this.s_street+
        "] 街道号码["+this.s_street_number+
        "] 邮递区号["+this.s_postal_code+
        "] 前提["+this.s_premises+"]";
        return str;
    }
}
