/*
 * Builds the request payload that identifies the cafe, filled from the stored Cafe record. getCode
 * copies the cafe's id, body and token as they are, while getToken sends a daily hash in place of
 * the token. Only id_cafe, token and body carry @Expose; myIp, date and ver are filled but have no
 * JSON annotation.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodeSend

{

	@Expose
	@SerializedName("idcafe")
	private String id_cafe;

	@Expose
	@SerializedName("token")
	private String token;

	@Expose
	@SerializedName("body")
	private String body;
	private String myIp;
	private String date;
	private String ver;

	public CodeSend()
	{}

	public String getId_cafe()
	{
		return id_cafe;
	}
	public void setId_cafe(String id)
	{
		this.id_cafe = id;
	}
	public String getToken()
	{
		return token;
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	public String getBody()
	{
		return body;
	}
	public void setBody(String body)
	{
		this.body = body;
	}
	public String getMyIp()
	{
		return myIp;
	}
	public void setMyIp(String ip)
	{
		this.myIp = ip;
	}
	public String getDate()
	{
		return date;
	}
	public void setDate(String date)
	{
		this.date = date;
	}
	public String getVer()
	{
		return ver;
	}

	public static CodeSend getCode(Context context){
		CodeSend codeSend = new CodeSend  ();
		Cafe currentCafe = new Cafe().getFromBase(context);
		codeSend.id_cafe = currentCafe.getIdcafe ();
		codeSend.body = currentCafe.getBody();
		codeSend.token = currentCafe.getToken();
		// Both factories set the same fixed version and a myIp of 0, with the current date and
		// time.
		codeSend.myIp = "0";
		codeSend.date = DateUtils.getCurrentDate ("yyyy-MM-dd HH:mm:ss");
		codeSend.ver = "1.29";
		return codeSend;
	}



	public static CodeSend getToken(Context context)
	{
		CodeSend codeSend = new CodeSend ();
		Cafe currentCafe = new Cafe ().getFromBase (context);
		String token = currentCafe.getToken();
		String deviseDate = DateUtils.getCurrentDate ("yyyyMMdd");
		Integer y;
		// The hashed input is today's date as yyyyMMdd followed by the raw token, so the value
		// changes each day.
		String str = deviseDate + token;
		MessageDigest m = null;
		try
		{
			m = MessageDigest.getInstance ("MD5");
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace ();
		}
		m.update (str.getBytes (), 0, str.length ());
		BigInteger bi = new BigInteger (1, m.digest ());
		// BigInteger drops leading zero digits, so a digest that begins with the byte 0x0f prints
		// as 31 hex characters, and the loop below prepends one 0 to reach 32.
		String res = bi.toString (16);
		// дополнить хеш ведущими нулями до 32 символов
		y = 32 - res.length ();
		for (int i = 0; i < y; i++)
		{
			res ="0" + res;
		}

		codeSend.id_cafe = currentCafe.getIdcafe ();
		codeSend.body = currentCafe.getBody();
		codeSend.token = res;
		codeSend.myIp = "0";
		codeSend.date = DateUtils.getCurrentDate ("yyyy-MM-dd HH:mm:ss");
		codeSend.ver = "1.29";
		return codeSend;
	}

}
