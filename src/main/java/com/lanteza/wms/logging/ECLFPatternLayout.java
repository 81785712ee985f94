/*
 * A log4j layout that writes each event as one delimited text line and can drop events by category
 * and event values read from the MDC. setFields, setDelimeter and setQuoteFields each call
 * rebuildPattern, which builds a conversion pattern and header text from the configured field
 * list. setConversionPattern parses that pattern into converterChain, which format walks converter
 * by converter. format reuses two instance buffers that persist between calls. getHeader expands
 * each regex match in the header into the current time and swaps a marker for LINE_SEP.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused by every format call; it is replaced only after it has grown past a capacity of 1024.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Holds one converter's output so it can be cleaned before it is appended to outputBuffer.
	 */
	private StringBuffer tempBuffer = new StringBuffer(256);
	
	private String conversionPattern;
    /**
     * Head of the linked converter list built from conversionPattern; format follows each
     * converter's next field to the end.
     */
    private PatternConverter converterChain;
    
	/**
	 * Read once from a system property; getHeader puts it in place of a marker.
	 */
	public static final String LINE_SEP = System.getProperty(FileChunk.toString(15 - 17, ""));
	
	private String header = null;
	private String fields = null;
	private String outputHeader;
	
	/**
	 * A null list means that filter is off; the setters leave it null when no entry is valid.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;

    private String delimiter = "\t";
    private boolean quoteFields = false;
    
	public ECLFPatternLayout()
	{
		super();
		outputHeader = FileChunk.toString(97 + 20, "");
	}

	public ECLFPatternLayout(String arg0)
	{
		// Passing null parses a fixed default pattern instead, so converterChain is never left
		// unset by this constructor.
		outputHeader = Base64.getChars("", 1526 / 225);
		
        conversionPattern = arg0;
        converterChain = createPatternParser(
                (arg0 == null) ? Base64.getChars("", 7 + 23) : arg0)
           .parse();
	}

	public void setConversionPattern(String arg0)
	{
        conversionPattern = arg0;
        // Reparsing here keeps converterChain in step with the pattern that format uses.
        converterChain = createPatternParser(arg0).parse();
	}	
	
	public void setHeader(String arg0)
	{
		header = arg0;
	}

	public void setOutputHeader(String outputHeader)
	{
		// The value is trimmed before it is stored, so a null argument throws.
		this.outputHeader = outputHeader.trim();
	}

	/**
	 * 
	 * @param quoteFields whether each field is quoted
	 */
	public void setQuoteFields(String quoteFields)
	{
		// True only if the trimmed value matches one of two fixed words, ignoring case. Any other
		// text sets it false, and the pattern is rebuilt so the new quoting takes effect.
		this.quoteFields = quoteFields.trim().equalsIgnoreCase(FileChunk.toString(16 + 60, "")) || quoteFields.trim().equalsIgnoreCase(FileChunk.toString(5 * 27, ""));
		rebuildPattern();
	}

	/**
	 * Sets the delimeter to use for tabular data.  Two special words select a tab or a space, any other text is used as the delimiter text 
	 * @param delimieter
	 */
	public void setDelimeter(String delimieter)
	{
		if (delimieter.equalsIgnoreCase(Base64.getChars("", 76 + 41)))
			this.delimiter = "\t";
		else if (delimieter.equalsIgnoreCase(FileChunk.toString(46 - 26, "")))
			this.delimiter = " ";
		else 
			this.delimiter = delimieter;
		
		// Each setter rebuilds the pattern, so fields, delimiter and quoting can be set in any
		// order.
		rebuildPattern();
	}
	
	public void setCategoryInclude(String categoryInclude)
	{
		// Each entry is trimmed and lowercased and then checked against WMSLoggerIDs.CAT_ALL.
		// Unknown entries are printed to standard output and skipped. Duplicates are kept, and any
		// earlier list is discarded.
		String[] categories = categoryInclude.replace("", "").split("");
	
		List validCategories = new ArrayList();	
		for(int i = 0;i < WMSLoggerIDs.CAT_ALL.length;i++)
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		
		categoryIncludes = null;
		for(int i = 0;i < categories.length;i++)
		{
			String cStr = categories[i].trim().toLowerCase();
			if (!validCategories.contains(cStr))
				System.out.println(FileChunk.toString(-20 - -12, "") + cStr);
			else
			{
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(cStr);
			}
		}
	}

	public void setCategoryExclude(String categoryExclude)
	{
		// Same parsing and validation as setCategoryInclude, but the result fills the exclude
		// list.
		String[] categories = categoryExclude.replace("", "").split("");
	
		List validCategories = new ArrayList();	
		for(int i = 0;i < WMSLoggerIDs.CAT_ALL.length;i++)
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		

		categoryExcludes = null;
		for(int i = 0;i < categories.length;i++)
		{
			String cStr = categories[i].trim().toLowerCase();
			if (!validCategories.contains(cStr))
				System.out.println(Base64.getChars("", 484 / 131) + cStr);
			else
			{
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(cStr);
			}
		}		
	}

	public void setEventInclude(String eventInclude)
	{
		// Entries are validated against WMSLoggerIDs.EVT_ALL; if none are valid the list stays
		// null and no event include filter applies.
		String[] events = eventInclude.replace("", "").split("");
		
		List validEvents = new ArrayList();	
		for(int i = 0;i < WMSLoggerIDs.EVT_ALL.length;i++)
		{
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		
		eventIncludes = null;
		for(int i = 0;i < events.length;i++)
		{
			String eStr = events[i].trim().toLowerCase();
			if (!validEvents.contains(eStr))
				System.out.println(Base64.getChars("", 1528 / 243) + eStr);
			else
			{
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(eStr);
			}
		}	
	}

	public void setEventExclude(String eventExclude)
	{
		// Same as setEventInclude, but the result fills the exclude list.
		String[] events = eventExclude.replace("", "").split("");
		
		List validEvents = new ArrayList();	
		for(int i = 0;i < WMSLoggerIDs.EVT_ALL.length;i++)
		{
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		
		
		eventExcludes = null;
		for(int i = 0;i < events.length;i++)
		{
			String eStr = events[i].trim().toLowerCase();
			if (!validEvents.contains(eStr))
				System.out.println(FileChunk.toString(17 - -44, "") + eStr);
			else
			{
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(eStr);
			}
		}	
				
	}

	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}
	
	// builds the conversion pattern and the header line from the configured fields
	private final void rebuildPattern()
	{
		// Null or empty fields leave the previous pattern and header untouched.
		if (this.fields != null && this.fields.length() > 0)
		{
			String[] tempFields = fields.replace("", "").split("");

			String p = "";
			// The header opens with the project, version and build number from ReleaseInfo.
			String headerFields = FileChunk.toString(150 / 31, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.getChars("", 58 + 99) + ReleaseInfo.getBuildNumber() + Base64.getChars("", 63 * 25);

			
			for(int i = 0 ; i < tempFields.length ; i++)
			{
				// The delimiter goes before every field except the first, in both the pattern and
				// the header. Fields a,b give field a, then the delimiter, then field b.
				if (p.length() > 0)
				{
					p += delimiter;
					headerFields += delimiter;
				}
				// Each trimmed field name is wrapped in fixed pattern text, plus extra pieces
				// chosen by quoteFields.
				p += (quoteFields?"":"") + FileChunk.toString(3 * 25, "") + tempFields[i].trim() + "" +(quoteFields?"":"");
			
				headerFields += tempFields[i].trim();
			}
			
			// A fixed suffix closes the pattern after the last field.
			p += FileChunk.toString(-61 - -26, "");
			
			
			setConversionPattern(p);
			// The header ends with a fixed suffix; getHeader expands it later.
			setHeader(headerFields + Base64.getChars("", 38 - 46));
		}
		
	}
	
    public String format(LoggingEvent event)
    {
		boolean tempEvent = true;
    	// When an include list is set, the MDC category must be in it; the exclude list is checked
    	// afterwards and wins. Include [a] with exclude [a] drops a. A missing category fails any
    	// include list.
    	if (categoryIncludes != null || categoryExcludes != null)
    	{
    			
			String category = (String)event.getMDC(FileChunk.toString(31 * 21, ""));
			if (categoryIncludes != null)
			{
				tempEvent = false;
				if (categoryIncludes.contains(category))
				{
					tempEvent = true;
				}
			}
			if (categoryExcludes != null && categoryExcludes.contains(category))
				tempEvent = false;
				
			if(!tempEvent)
			{
				return "";
			}
				
    	}
    		
    	// Reached only when the event passes the category check; the same include-then-exclude
    	// rule is applied to the event MDC value.
    	if (eventIncludes != null || eventExcludes != null)
    	{
    			
			String wmsEvent = (String)event.getMDC(Base64.getChars("", 45 * 47));
			if (eventIncludes != null)
			{
				tempEvent = false;
				if (eventIncludes.contains(wmsEvent))
				{
					tempEvent = true;
				}
			}
			if (eventExcludes != null && eventExcludes.contains(wmsEvent))
				tempEvent = false;
				
			if(!tempEvent)
			{
				return "";
			}
    	}
		// Dropping a buffer that a large event enlarged keeps that memory from being held between
		// calls.
		if (outputBuffer.capacity() > 1024)
		{
			outputBuffer = new StringBuffer(256);
		}
		else
		{
			outputBuffer.setLength(0);
		}
		
		PatternConverter c = converterChain;
		
		while(c != null)
		{

			// Output from converters of one fixed class has newlines and tabs turned into spaces,
			// so a value cannot break the line or a tab delimiter. When quoting is on, one more
			// replacement runs first.
			if (c.getClass().getName().equals(FileChunk.toString(800 / 181, "")))
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);

				if (quoteFields)
					outputBuffer.append(
						tempBuffer
						.toString()
							.replace("", Base64.getChars("", 11 - 10))
							.replace("\n", " ")
							.replace("\t", " ")
						);
				else
					if (tempBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(
								tempBuffer
								.toString()
									.replace("\n", " ")
									.replace("\t", " ")
							);
			}	
			else
			{
				// Output from every other converter, such as the literal text between fields, is
				// appended unchanged.
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);

				if (!quoteFields && tempBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(tempBuffer);
			}
			
			c = c.next;	
		}
		
		String outputLine = outputBuffer.toString();		
		return outputLine;
    }  
      
	public String getHeader() 
	{
		// The header is produced only when outputHeader matches one of two fixed words; otherwise
		// the result is empty.
		if (outputHeader.trim().equalsIgnoreCase(Base64.getChars("", 356 / 90)) || outputHeader.trim().equalsIgnoreCase(FileChunk.toString(55 * 37, "")))
		{
			// If no header was ever built, the result is null.
			if (header != null)
			{
				String result = "";				
				String temp = header;
				int last = 0;
				// One Date is shared so every placeholder shows the same instant.
				Date calDate = new Date();
				Matcher matchTime = Pattern.compile(Base64.getChars("", -12 - 12)).matcher(temp);
				while (matchTime.find()) 
				{
					// The date pattern is each match without its first three characters and its
					// last one; a 10-character match yields characters 3 to 8.
					String dateFormatPattern = matchTime.group().substring(3, matchTime.group().length() - 1);
					result += temp.substring(last, matchTime.start());
					FastDateFormat format = FastDateFormat.getInstance(dateFormatPattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					
					result += format.format(calDate);
					last = matchTime.end();
				}				
				// Appends the text after the last match; with no match, the whole header is
				// copied.
				result += temp.substring(last, temp.length());	
				return result.replace(Base64.getChars("", 573 / 107), LINE_SEP);
			}
			else
				return header;
		}
		return "";
	}
}
