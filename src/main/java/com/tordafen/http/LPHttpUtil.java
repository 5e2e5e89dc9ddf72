package com.tordafen.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/** HTTP requests of the applets (commons-httpclient 3.1). */
public class LPHttpUtil
{
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";

    /**
     * Sends a GET request to <code>url</code>, with the session cookie when <code>cookieSessionId</code>
     * is not null, and returns the executed method: its status and body are the caller's to read.
     */
    public static GetMethod sendGetRequest(String url, String cookieSessionId) throws IOException
    {
        GetMethod getMethod = new GetMethod(url);
        if (cookieSessionId != null)
        {
            getMethod.setRequestHeader("Cookie", SESSION_COOKIE_NAME + "=" + cookieSessionId);
        }
        new HttpClient().executeMethod(getMethod);
        return getMethod;
    }
}
