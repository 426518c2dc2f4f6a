/*
 * Parses a PUT request without the base request-line logic. After the shared header fields are
 * read, each header line up to the first blank one is stored as a trimmed name/value pair. The
 * request type and source are fixed values, and the body file itself is stored under message.
 */
package com.weltetra.common.tool.http;

import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class HttpPutRequest extends HttpRequest
	{
			public HttpPutRequest(String i_header, TempFile i_fileBody)
	{
		super(i_header, i_fileBody, "PUT");
	}

			public void parse()
			{
				super.init();
				
				if (_tableOfParam == null)
				{
					_tableOfParam = new Hashtable<String,Object>();
				}
				parsePutRequest();
			}


			public void parsePutRequest()
			{
				String key = null;
				String value = null;
				StringTokenizer param = null;
				BufferedReader headerStream = new BufferedReader(new StringReader(_header));
				String line = null;

				try
				{
					_requestSource = 2;
					_requestType = "SendMessageImportRef_Import";
					line = headerStream.readLine(); //read first line not needed

					// The request line is skipped, and lines are split on colons, so the value
					// keeps only the text up to a second colon; for example, Host: srv:80 stores
					// srv. A line with no colon stores an empty value.
					while ( ( (line = headerStream.readLine()) != null) && (!line.equals("")))
					{
						param = new StringTokenizer(line, ":", false);
						if (param == null)
						{
							continue;
						}
						key = (String) param.nextElement();
						if (key == null)
						{
							continue;
						}
						value = param.hasMoreElements() ? (String) param.nextElement() : "";
						if (value == null)
						{
							continue;
						}

						_tableOfParam.put(key.trim(), value.trim());
					}
					_tableOfParam.put("message", _fileBody);
				}
				catch (Exception e)
				{
					// Only logged; pairs stored before the failure remain in the table.
					Logger.LOG("Error parsing http put request.\n requestHeader = " + _header);
				}

			}
	}
