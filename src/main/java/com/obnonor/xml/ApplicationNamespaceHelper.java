package com.obnonor.xml;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

/**
 * <p>Helper Class for determing allowed Nameapce values between the two 
 * application types.</p>
 * 
 */
public class ApplicationNamespaceHelper implements NamespaceConstants {

	/**
	 * Interned so that == checks against interned strings match.
	 */
	public static final String APP_TYPE_XAL = "XAL".intern();
	public static final String APP_TYPE_NXML = "NXML".intern();
	
	public static final String XAL_TAG = "xal".intern();
	public static final String NXML_TAG = "nxml".intern();
	public static final String XAL_UI_TAG = "ui".intern();
	
	/**
	 * Cached type. Null means it has not been resolved yet.
	 */
	private static String appType = null;
	
	public static boolean isXalApp()
	{
		// getAppType never returns null. A configured value other than XAL or NXML makes both
		// isXalApp and isNxmlApp false.
		return (getAppType().intern() == APP_TYPE_XAL);
	}
	
	public static boolean isNxmlApp()
	{
		return (getAppType().intern() == APP_TYPE_NXML);
	}
	
	/**
	 * <p>Sets the Application Type. Any value other than XAL,
	 * including null, results in NXML.</p>
	 * 
	 * @param applicationType : the application type, either XAL or NXML
	 */
	public static void setAppType(String applicationType)
	{
		if(applicationType != null )
		{
			// Interning is needed because the test is by identity.
			if(applicationType.intern() == APP_TYPE_XAL)
			{
				ApplicationNamespaceHelper.appType = APP_TYPE_XAL;
			}
			else
			{
				ApplicationNamespaceHelper.appType = APP_TYPE_NXML;
			}
		}
		else
		{
			ApplicationNamespaceHelper.appType = APP_TYPE_NXML;
		}
	}
	
	/**
	 * <p>Returns the Application Type. When not running on the client it
	 * is read from the client configuration; if none is found it
	 * defaults to NXML.</p>
	 */
	public static String getAppType()
	{
		if(ApplicationNamespaceHelper.appType != null)
		{
			return ApplicationNamespaceHelper.appType;
		}
		
		// On the client the configuration is skipped, so the type is NXML unless setAppType was
		// called.
		if(!Utils.isRunningOnClient())
		{
			// The configured value is stored as read, without the XAL/NXML normalization that
			// setAppType applies.
			ApplicationNamespaceHelper.appType = 
				Utils.getClientConfigString("/client-app/launch-configuration/application-type");
		}
		
		// The default is cached too, so the configuration is not read again later.
		if(ApplicationNamespaceHelper.appType == null)
		{
			ApplicationNamespaceHelper.appType = APP_TYPE_NXML;
		}
		
		return ApplicationNamespaceHelper.appType;
	}
	
	/**
	 * True only for local name "nxml" with no namespace, compared case-sensitively. The local name
	 * must be non-null.
	 */
	public static boolean isNxmlTag(Element e)
	{
		boolean bReturn = false;
		
		if(e != null)
		{
			String strNameSapce = e.getNamespaceUri();
			String strLocalName = e.getLocalName();
	        if(strNameSapce == null)
	        {
	        	if(strLocalName.intern() == NXML_TAG)
	        	{
	        		bReturn = true;
	        	}
	        }
		}
        
        return bReturn;
	}
	
	public static boolean isXalTag(Element e)
	{
		boolean bReturn = false;
		
		if(e != null)
		{
			String strNameSapce = e.getNamespaceUri();
			String strLocalName = e.getLocalName();
	        
			// Accepts local name "xal" with either no namespace or one of the Xal URIs.
			if(strLocalName.intern() == XAL_TAG)
			{
				if(strNameSapce != null)
				{
					if(isXalNamespace(strNameSapce))
					{
						bReturn = true;
					}
				}
				else
				{
					//accept blank namespace.
					bReturn = true;
				}
			}
		}
        
        return bReturn;
	}
	
	public static String getUiDocRootTag()
	{
		// Yields "nxml" for NXML apps and "ui" for XAL apps.
		String strReturn = NXML_TAG;
		
		if(isXalApp())
		{
			strReturn = XAL_UI_TAG;
		}
		
		return strReturn;
	}
	
	/**
	 * <p>Determines whether or not the namespace of the given root element
	 * is valid, i.e. a Xal namespace or none.</p>
	 * 
	 * @param e : the root element
	 * 
	 * @return boolean : true if valid, otherwise false.
	 */
	public static boolean isValidNameSpace(Element e)
	{
		// No namespace also counts as valid here.
		return isXalNamespace(e);
	}
	
	/**
	 * <p>Determines whether or not the namespace of the give root element is
	 * a valid Xal uri. A missing namespace is accepted as well.</p>
	 * 
	 * @param e : the root element
	 * 
	 * @return boolean : whether or not the namespace is a valid Xal namespace.
	 */
	public static boolean isXalNamespace(Element e)
	{
		boolean bReturn = false;
		// Unlike isXalTag, this does not accept a null element.
		String strNameSapce = e.getNamespaceUri();
        
        if(strNameSapce != null)
        {
			if(isXalNamespace(strNameSapce))
			{
				bReturn = true;
			}
        }
        else
        {
        	bReturn = true;
        }
        
        return bReturn;
	}
	
	/**
	 * <p>Determines whether or not the namespace of the give root element is
	 * a valid Nxml uri, i.e. whether it has no namespace.</p>
	 * 
	 * @param e : the root element
	 * 
	 * @return boolean : whether or not the namespace is a valid Nxml namespace.
	 */
	public static boolean isNxmlNamespace(Element e)
	{
		boolean bReturn = false;
		String strNameSapce = e.getNamespaceUri();
		
		if(strNameSapce == null)
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	protected static boolean isXalNamespace(String nameSpace)
	{
		boolean bReturn = false;
		// The literals are interned by Java, so interning here lets == compare contents.
		String strIntern = nameSpace.intern();
		
		if(strIntern == "http://openxal.org/ui" ||
		   strIntern == "http://openxal.org/ui/java" || 
		   strIntern == "http://openxal.org/ui/html")
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	public static boolean isPageRootTag(Element e)
	{
		boolean bReturn = false; 
		
		// Accepts either root tag whatever the current application type is.
		if(isXalTag(e) || isNxmlTag(e))
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	public static String getPageRootOpenTag()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		// A XAL app gives "<xal>", anything else gives "<nxml>". The close tag follows the same
		// rule.
		if(isXalApp())
		{
			buffer.append(XAL_TAG);
		}
		else
		{
			buffer.append(NXML_TAG);
		}
		buffer.append(">");
		
		return buffer.toString();
	}
	
	public static String getPageRootCloseTag()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("</");
		if(isXalApp())
		{
			buffer.append(XAL_TAG);
		}
		else
		{
			buffer.append(NXML_TAG);
		}
		buffer.append(">");
		
		return buffer.toString();
	}
	
	
	public static Log getAppCompatabilityLog()
	{
		// All compatibility messages share the "Compatibility" log category.
		return (LogFactory.getLog("Compatibility"));
	}
}
