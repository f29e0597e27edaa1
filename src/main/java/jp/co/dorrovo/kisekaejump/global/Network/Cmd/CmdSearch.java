/*
 * Request command for a search query with keyword, type, order and a numeric category_id, plus an
 * optional numeric status added by setStatus.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdSearch extends CmdBase
{
	public CmdSearch()
	{
	}

	public void setParam(String keyword, int category, String type, String order)
	{
		paramList.put("keyword", keyword);
		paramList.put("type", type);
		paramList.put("order", order);
		// Ints are stored as decimal text, so category 5 becomes "5".
		paramList.put("category_id", String.valueOf(category));
	}

    public void setStatus(int status) {
        paramList.put("status", String.valueOf(status));
    }
}
