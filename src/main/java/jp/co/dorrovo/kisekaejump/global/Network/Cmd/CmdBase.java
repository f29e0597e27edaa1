/*
 * Holds the shared state of every request command: a query map filled by subclass setters, an
 * extra-header map, and flags read by whoever sends the command. getURL builds the address from
 * the concrete class's simple name plus an optional path, and getParam joins the query map into
 * key=value pairs separated by ampersands.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.dorrovo.kisekaejump.global.Network.Net;

public class CmdBase
{
	/**
	 * Optional suffix appended to the base URL; null means nothing is appended.
	 */
	public String path = null;
	/**
	 * The Master commands set updateCheck false, and CmdProductImg.setParam sets decode true.
	 */
	public boolean updateCheck = true;
	public boolean saveCache = false;
	public boolean decode = false;

	protected HashMap<String, String> paramList = new HashMap<String, String>();
	protected HashMap<String, String> extraHeader = new HashMap<>();

	public CmdBase(){}

	public String getURL()
	{
		// Uses the simple name of the runtime subclass, such as "CmdGetPlan", so renaming a
		// subclass changes the name passed to Net.
		String url = Net.getUrl(getClass().getSimpleName());
		if(path != null)
		{
			url += path;
		}
		return url;
	}

	public String getParam()
	{
		Set<String> paramSet = paramList.keySet();
		String param = "";

		if(null != paramSet)
		{
			// Pairs come out in HashMap order, so {a=1, b=2} may give "a=1&b=2" or "b=2&a=1"; keys
			// and values are joined as stored, and an empty map gives "".
			Object keyObj[] = paramList.keySet().toArray();
			for(int i = 0, count = keyObj.length; i < count; i++)
			{
				param += keyObj[i] + "=" + paramList.get(keyObj[i]);
				if(i < count - 1)
				{
					param += "&";
				}
			}
		}

		return param;
	}

	/**
	 * Returns the map itself, so headers that setters add later are visible through it.
	 */
	public Map<String, String> getExtraHeader()
	{
		return extraHeader;
	}
}
