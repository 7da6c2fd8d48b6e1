/*
 * Holds one scanned Wi-Fi network's values, along with the views of its list row. The constructor
 * copies the scan values and derives the open-security flags from the security string.
 */
package net.welrato.cjroic.wifi2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AccessPoint {

	public String SECURITY;
	public String CAPABILITIES;
	public String SSID;
	public int LEVEL;
	public String BSSID;
	public String IP;
	public int CHANNEL;
	public int SECURITY_INDEX;
	public boolean SECURITY_OPEN;
	
	public String SECURITY_TEXT;
	public long TIME;
	public boolean bOpend;
	public Drawable mIcon;
	public boolean mRunning;
	
	public View layout;
	public LinearLayout layout_top;
	public LinearLayout layout_bottom;
	public ImageView iv_icon;
	public ImageView iv_switch;
	
	public AccessPoint(String ssid, String bssid, int level, String capabilities, String security, int channel)
	{
		SECURITY_OPEN = false;
		
		SECURITY 		= security;
		CAPABILITIES 	= capabilities;
		SSID 			= ssid;
		LEVEL			= level;
		BSSID			= bssid;
		CHANNEL			= channel;
		SECURITY_INDEX = 1;
		
		// security must not be null, because equals is called on it; "OPEN" sets SECURITY_OPEN and
		// SECURITY_INDEX 0, and any other value keeps index 1.
		if (SECURITY.equals("OPEN"))
		{
			SECURITY_OPEN = true;
			SECURITY_INDEX = 0;
		}
		
	}
	
}
