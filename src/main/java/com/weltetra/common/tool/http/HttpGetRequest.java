/*
 * Parses a GET request: after the base header parse, any query string is split off the request
 * type and its pairs are loaded into the parameter table.
 */
package com.weltetra.common.tool.http;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;

public class HttpGetRequest extends HttpRequest
{
	public HttpGetRequest(String i_header, TempFile i_fileBody)
	{
		super(i_header, i_fileBody, "GET");
	}

	public void parse()
	{
		super.parse();

		int delimiterPos = _requestType.indexOf("?");
		if (delimiterPos != -1)
		{
			SmartString  queryString = new SmartString
					(_requestType.substring(delimiterPos + 1));
			
			_requestType = _requestType.substring(0, delimiterPos);
			getParamsFromQueryString(queryString);
		}
	}	
}
