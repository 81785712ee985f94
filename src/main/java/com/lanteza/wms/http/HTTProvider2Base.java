/*
 * Holds the shared state of an HTTP provider: a filter list built from a delimited request-filter
 * string, a merged property set and an optional HTTP authentication handler. `canHandle` and
 * `getPath` both walk the parsed filters in list order, so `setRequestFilters` must run before
 * `init`. `onBind` builds the handler from `authenticationMethod`, so `setAuthenticationMethod`
 * must come before binding. `doHTTPAuthentication` then delegates to that handler when there is
 * one.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled only by `init`; both `canHandle` and `getPath` stop at the first filter that matches,
	 * so list order decides which pattern strips a path.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	/**
	 * Stays null unless the factory returns an `IAuthenticateHTTPProvider` at bind time; while
	 * null, `doHTTPAuthentication` lets every request through.
	 */
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = FileChunk.toString(4 - 27, "");
	
	public void init()
	{
		// Parsing appends to `filters` without clearing it, so a second `init` call adds every
		// filter again.
		parseRequestFilters();
	}

	private final void parseRequestFilters()
	{
        // parse filters from filters list
		if (requestFilters != null)
		{
	        String[] fl = requestFilters.split(FileChunk.toString(33 - 40, ""));
	        for (int i = 0; i < fl.length; i++) {
	            // Entries that are blank after trimming are skipped, so a filter string made only
	            // of separators gives an empty list and `canHandle` always returns false.
	            String f = fl[i].trim();
	            if (f.length() > 0) {
	                filters.add(new QuickFilter(f));
	            }
	        }
		}
	}

	/**
	 * Classifies a pattern once in the constructor, so `matches` and `stripMatch` only switch on
	 * the stored type.
	 */
	class QuickFilter {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;
        
        private String pattern = null;
        private String matchText = null;
        private int filterType = FILTER_UNKNOWN;
        
        public QuickFilter(String p)
        {
            pattern = p;
            if (pattern.equals(""))
            {
                filterType = FILTER_MATCHALL;
            }
            else if (pattern.startsWith(""))
            {
                filterType = FILTER_ENDSWITH;
                // Drops the first character of the pattern, so a five-character pattern gives a
                // four-character `matchText` compared against the end of the path.
                matchText = pattern.substring(1);
            }
            else if (pattern.endsWith(""))
            {
                filterType = FILTER_STARTSWITH;
                // Drops the last character, so the remaining text is compared against the start of
                // the path.
                matchText = pattern.substring(0, pattern.length() - 1);
            }
            else
            {
                // The filter keeps `FILTER_UNKNOWN`, so `matches` returns false and `stripMatch`
                // returns its input unchanged.
                WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.toString(51 + 117, "") + p);
            }
        }
        
        final boolean matches(String text)
        {
            switch (filterType)
            {
                case FILTER_STARTSWITH:
                    return text.startsWith(matchText);

                case FILTER_ENDSWITH:
                    return text.endsWith(matchText);

                case FILTER_MATCHALL:
                    return true;
            }
            // Any type not handled above, including `FILTER_UNKNOWN`, never matches.
            return false;
        }

        /**
         * Callers must check `matches` first. For example, a start filter whose `matchText` is
         * "abcd" turns "abcdef" into "ef", but a shorter input would throw.
         */
        final String stripMatch(String text)
        {
            switch (filterType)
            {
                case FILTER_STARTSWITH:
                    // Strip the start of the string up to the matched text.
                    return text.substring(matchText.length());

                case FILTER_ENDSWITH:
                    // Strip the end of the string from where the matched text begins
                    return text.substring(0, text.length() - matchText.length());

                // Unknown types share the match-all branch and return the text unchanged.
                default:
                case FILTER_MATCHALL:
                    // Return the whole text
                    return text;
            }
        }
	}

	public boolean canHandle(String path)
	{
        // cut the path off at the marker, if present
	    int idx = path.indexOf("");
	    if (idx >= 0) {
    		path = path.substring(0, idx);
	    }

        // test if we can provide content
        for (QuickFilter f : filters) {
			if (f.matches(path)) {
				return true;
            }
        }
        return false;
	}

	public String getPath(IHTTPRequest req, boolean stripMatch)
	{
		// A missing header becomes an empty string, so filters are matched against "" rather than
		// null.
		String url = req.getHeader(FileChunk.toString(1266 / 196, ""));
		if (url == null)
			url = "";
		
		if (stripMatch)
		{
			for(QuickFilter f : filters)
			{
				if (f.matches(url))
					return f.stripMatch(url);
			}
		}
		
		return url;
	}
	
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties props)
	{
		// Merges into the existing properties rather than replacing them; keys already present
		// take the new values.
		properties.putAll(props);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The method is read only here, so changing it after binding has no effect until the next
		// `onBind`.
		IAuthenticate handler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if(handler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)handler;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		
	}
	
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}
	
	public void setAuthenticationMethod(String method)
	{
		authenticationMethod = method;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// With no handler, authentication always succeeds.
		if(authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}
}
