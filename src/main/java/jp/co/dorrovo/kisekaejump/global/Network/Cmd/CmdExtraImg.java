/*
 * Builds an image request that sends a resolution and an optional count as query parameters, plus
 * a hashed value as an extra header. setParam hashes userId followed by workId with MD5 as
 * lowercase hex and stores the result under X_KISE_PRIVILEGE in the header map inherited from
 * CmdBase.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class CmdExtraImg extends CmdBase
{
	final private static String TAG = "Kise_CmdExtraImg";

	public void setParam(String userId ,int workId, int resolution)
	{
		// The int is appended as text, so userId "u1" with workId 25 hashes the string "u125".
		String md5 = getMd5(userId  + workId);
		// getMd5 returns null when MD5 is unavailable; the header is then left out, but resolution
		// is still set.
		if(md5 != null)
		{
			LogUtil.d(TAG , "md5:" + md5);
			extraHeader.put("X_KISE_PRIVILEGE" , md5);
		}

		paramList.put("resolution" , String.valueOf(resolution));
	}

	public void setCount(int nowCount)
	{
		paramList.put("count" , String.valueOf(nowCount));
	}

	private String getMd5(String src)
	{
		String md5 = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("md5");
			// getBytes uses the platform default charset.
			byte[] byteData = md.digest(src.getBytes());

			StringBuilder sb = new StringBuilder();
			for (byte aByteData : byteData)
			{
				// %02x writes two hex digits per byte, so the 16-byte digest becomes 32
				// characters.
				sb.append(String.format("%02x", aByteData));
			}

			md5 = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return md5;
	}
}
